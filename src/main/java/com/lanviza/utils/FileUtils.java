/*
 * Reads and writes whole files as bytes, as text or as serialized Java objects. The private
 * writers throw IOException, and the public writeEntireFileSafely overloads turn that into a false
 * result. readObject can read back what the map writer serializes.
 */
package com.lanviza.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class FileUtils {

	public static String readEntireFile(File f) throws IOException {
		byte[] rawData = readEntireFileRaw(f);
		return new String(rawData, "UTF-8");
	}

	public static byte[] readEntireFileRaw(File f) throws IOException {
		// The buffer is sized from the length seen before reading, cast to int, so files over 2 GB
		// don't fit. If the file shrinks in the meantime, the loop stops at end of stream and the
		// tail of the buffer stays zero. Bytes added after the length was read are not returned.
		long fileLength = f.length();
		FileInputStream fis = new FileInputStream(f);
		byte[] data = new byte[(int) fileLength];
		int offset = 0;
		try {
			while (offset < data.length) {
				int bytesRead = fis.read(data, offset, data.length - offset);
				if (bytesRead <= 0) {
					break;
				}
				offset += bytesRead;
			}
		} finally {
			fis.close();
		}
		return data;
	}

	public static String readEntireFile(String filename) throws IOException {
		return readEntireFile(new File(filename));
	}

	public static Object readObject(String filename) throws IOException, ClassNotFoundException {
		try (FileInputStream fis = new FileInputStream(filename);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			return ois.readObject();
		}
	}

	public static void writeEntireFile(String filename, byte[] data) throws IOException {
		writeEntireFile(new File(Strings.clean(filename)), data);
	}

	private static void writeEntireFile(File f, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	public static boolean writeEntireFileSafely(File f, byte[] data) {

		try {

			writeEntireFile(f, data);
			return true;

		} catch (IOException e) {
			// Only IOException becomes false; unchecked exceptions still reach the caller.
			return false;
		}

	}

	public static boolean writeEntireFileSafely(File f, String data) {

		try {

			writeEntireFile(f, data);
			return true;

		} catch (IOException e) {
			return false;
		}

	}

	private static void writeEntireFile(File f, String data) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		// With no charset given, OutputStreamWriter encodes with the platform default charset.
		OutputStreamWriter out = new OutputStreamWriter(fos);
		BufferedWriter bw = new BufferedWriter(out);
		try {
			bw.write(data);
		} finally {
			bw.close();
			out.close();
			fos.close();
		}
	}

	private static void writeEntireFile(File f, Map<String, String> data) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			// The map goes through Java serialization, so the map object itself must be
			// Serializable.
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.flush();
			oos.close();
		} finally {
			fos.close();
		}
	}

	public static boolean writeEntireFileSafely(File f, Map<String, String> data) {
		try {

			writeEntireFile(f, data);
			return true;

		} catch (IOException e) {
			return false;
		}
	}

}
