/*
 * Stand-in for the book's data set: writes the three data parts
 * AsanQuran_part1.zip to AsanQuran_part3.zip, holding the 604 pages as small
 * solid-colour PNGs 1.png to 604.png (a different colour each, files only),
 * each part padded at its front to exactly DownloadAsync.fileLength[k-1]
 * bytes (a zip reader finds its entries from the end). Written once into
 * target/data-set.
 */
package com.mivanor.asanquran;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DataSet {
	static final int pagesPerPart = 202;

	static synchronized File folder() throws IOException {
		File folder = new File("target/data-set").getAbsoluteFile();
		for (int k = 1; k <= DownloadAsync.fileToBeDownloaded; k++) {
			File part = new File(folder, DownloadAsync.localZipFilePrefix + k + ".zip");
			if (part.length() != DownloadAsync.fileLength[k - 1]) {
				folder.mkdirs();
				writePart(k, part);
			}
		}
		return folder;
	}

	static void writePart(int k, File part) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			int last = Math.min(k * pagesPerPart, AwesomePagerActivity.pageCount);
			for (int page = (k - 1) * pagesPerPart + 1; page <= last; page++) {
				zip.putNextEntry(new ZipEntry(page + ".png"));
				ImageIO.write(page(page), "png", zip);
				zip.closeEntry();
			}
		}
		try (OutputStream out = new FileOutputStream(part)) {
			out.write(new byte[DownloadAsync.fileLength[k - 1] - zipped.size()]);
			zipped.writeTo(out);
		}
	}

	static BufferedImage page(int page) {
		BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 40; y++) {
				image.setRGB(x, y, page * 27751);
			}
		}
		return image;
	}
}
