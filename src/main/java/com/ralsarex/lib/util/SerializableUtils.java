/*
 * Turns a Serializable object into a byte array and back using Java object streams. Each method
 * prints any I/O or class-loading error and returns null instead of throwing.
 */
package com.ralsarex.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * 序列化工具类
 * 
 */
public class SerializableUtils {
	/**
	 * 将序列化对象生成一个byte数组
	 * 
	 * @param bean
	 * @return byte数组
	 */
	public static <T extends Serializable> byte[] toByteArray(T bean) {
		byte[] result = null;
		ByteArrayOutputStream bos = null;
		ObjectOutput oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(bean);
			result = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is null if writing failed, for example when the object graph holds a field that is
		// not Serializable.
		return result;
	}

	/**
	 * 使用byte数组反序列化生成对象
	 * 
	 * @param data
	 * @return Object
	 */
	public static <T extends Serializable> T fromBytes(byte[] data) {
		T result = null;
		try {
			// A null array throws NullPointerException here, which is not caught.
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInput ois = new ObjectInputStream(bis);
			// Because T is erased, a wrong target type fails with ClassCastException at the
			// caller's assignment, not at this cast.
			result = (T) ois.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// This is null when the bytes are not a valid object stream or the class cannot be loaded.
		return result;
	}
}
