package com.fenvonor.opc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks an OPC package (a zip file) into a folder and packs named files of a folder into one.
 */
public class PackageArchiver {

	/**
	 * Writes every file entry of the package under the folder and returns the entry names, as the
	 * zip holds them, in zip order. Directory entries are skipped.
	 */
	public static String[] extract(String packageFile, String folder) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.isDirectory())
					continue;
				File file = new File(folder, entry.getName());
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					zip.transferTo(out);
				}
				names.add(entry.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Packs exactly the named files of the folder, in the given order, under their names.
	 */
	public static void archive(String packageFile, String folder, String[] names) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile))) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(new File(folder, name))) {
					in.transferTo(zip);
				}
				zip.closeEntry();
			}
		}
	}
}
