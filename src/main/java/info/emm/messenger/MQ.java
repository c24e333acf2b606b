// Part of the messaging SDK written for this app (the original SDK can't be had): message and body types.
package info.emm.messenger;

public class MQ {

	public static class VYMessage {
		// The ordinals are the wire values: type 0 text .. 4 cmd; chat type 0 single, 1 group.
		public enum Type { TEXT, VOICE, IMAGE, DOCUMENT, CMD }
		public enum ChatType { CHATTYPE_SINGLE, CHATTYPE_GROUP }
		public enum Direct { SEND, RECEIVE }
		public enum Status { INPROGRESS, SUCCESS, FAILED }

		private Type type;
		private ChatType chatType = ChatType.CHATTYPE_SINGLE;
		private Direct direct;
		private Status status;
		private String msgId = Utilities.getUUID();
		private String from = "";
		private String to = "";
		// milliseconds, corrected by the server time difference
		private long msgTime = System.currentTimeMillis() + Utilities.timeDifference * 1000L;
		private int progress;
		private MessageBody body;

		private VYMessage(Type type, Direct direct, Status status) {
			this.type = type;
			this.direct = direct;
			this.status = status;
		}

		public static VYMessage createReceiveMessage(Type type) {
			return new VYMessage(type, Direct.RECEIVE, Status.SUCCESS);
		}

		// A message from the logged-in account; set its receiver, chat type and body, then IMClient.SendMessage.
		public static VYMessage createSendMessage(Type type) {
			VYMessage msg = new VYMessage(type, Direct.SEND, Status.INPROGRESS);
			msg.from = IMClient.getInstance().getAccount();
			return msg;
		}

		public Type getType() { return type; }
		public ChatType getChatType() { return chatType; }
		public void setChatType(ChatType chatType) { this.chatType = chatType; }
		public Direct getDirect() { return direct; }
		public Status getStatus() { return status; }
		public void setStatus(Status status) { this.status = status; }
		public String getMsgId() { return msgId; }
		public String getFrom() { return from; }
		public void setFrom(String from) { this.from = from; }
		public String getTo() { return to; }
		public void setTo(String to) { this.to = to; }
		public long getMsgTime() { return msgTime; }
		public void setMsgTime(long msgTime) { this.msgTime = msgTime; }
		public void setProgress(int progress) { this.progress = progress; }
		public MessageBody getBody() { return body; }
		public void addBody(MessageBody body) { this.body = body; }
	}

	public static class MessageBody {
	}

	public static class textMessageBody extends MessageBody {
		private String message;
		public textMessageBody(String message) { this.message = message; }
		public String getMessage() { return message; }
	}

	public static class cmdMessageBody extends MessageBody {
		public String action;
		public cmdMessageBody(String action) { this.action = action; }
	}

	public static class voiceMessageBody extends MessageBody {
		private String fileName;
		private int duration;
		public int getDuration() { return duration; }
		public void setDuration(int duration) { this.duration = duration; }
		public void setFileName(String fileName) { this.fileName = fileName; }
		// voice files live in the SDK's directory, Utilities.getSystemDir()
		public String getFullPath() { return fileName == null ? null : new java.io.File(Utilities.getSystemDir(), fileName).getAbsolutePath(); }
	}

	public static class FileMessageBody extends MessageBody {
		private String fileName;
		private String localUrl;
		private String remoteUrl;
		private long fileSize;
		public String getFileName() { return fileName; }
		public void setFileName(String fileName) { this.fileName = fileName; }
		public String getLocalUrl() { return localUrl; }
		public void setLocalUrl(String localUrl) { this.localUrl = localUrl; }
		public String getRemoteUrl() { return remoteUrl; }
		public void setRemoteUrl(String remoteUrl) { this.remoteUrl = remoteUrl; }
		public long getFileSize() { return fileSize; }
		public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	}

	public static class NormalFileMessageBody extends FileMessageBody {
	}

	public static class imageMessageBody extends FileMessageBody {
		private String thumbnailFileName;
		private String thumbnailUrl;
		private long thumbnailFileSize;
		private int thumbnailWidth;
		private int thumbnailHeight;
		private int width;
		private int height;
		public void setThumbnailFileName(String name) { this.thumbnailFileName = name; }
		public String getThumbnailUrl() { return thumbnailUrl; }
		public void setThumbnailUrl(String url) { this.thumbnailUrl = url; }
		public void setThumbnailFileSize(long size) { this.thumbnailFileSize = size; }
		public int getThumbnailWidth() { return thumbnailWidth; }
		public void setThumbnailWidth(int w) { this.thumbnailWidth = w; }
		public int getThumbnailHeight() { return thumbnailHeight; }
		public void setThumbnailHeight(int h) { this.thumbnailHeight = h; }
		public int getWidth() { return width; }
		public void setWidth(int width) { this.width = width; }
		public int getHeight() { return height; }
		public void setHeight(int height) { this.height = height; }
	}

	// A scaled picture saved by Utilities.scaleAndSaveImage.
	public static class PhotoSize {
		public String filename;
		public String localurl;
		public long size;
		public int w;
		public int h;
	}
}
