// Part of the messaging SDK written for this app (the original SDK can't be had): in-process notifications by id.
package info.emm.messenger;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	private static volatile NotificationCenter Instance = null;
	private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<Integer, ArrayList<NotificationCenterDelegate>>();

	public static NotificationCenter getInstance() {
		NotificationCenter localInstance = Instance;
		if (localInstance == null) {
			synchronized (NotificationCenter.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new NotificationCenter();
				}
			}
		}
		return localInstance;
	}

	public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
		ArrayList<NotificationCenterDelegate> list = observers.get(id);
		if (list == null) {
			list = new ArrayList<NotificationCenterDelegate>();
			observers.put(id, list);
		}
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	// Calls the observers of id on the calling thread.
	public void postNotificationName(int id, Object... args) {
		ArrayList<NotificationCenterDelegate> copy;
		synchronized (this) {
			ArrayList<NotificationCenterDelegate> list = observers.get(id);
			if (list == null) {
				return;
			}
			copy = new ArrayList<NotificationCenterDelegate>(list);
		}
		for (NotificationCenterDelegate observer : copy) {
			observer.didReceivedNotification(id, args);
		}
	}
}
