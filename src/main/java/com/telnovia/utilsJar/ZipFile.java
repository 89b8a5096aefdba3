/*
 * Packs one file into a new zip archive and reports failure as text instead of throwing.
 */
package com.telnovia.utilsJar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFile {

	/**
	 * Writes fName as a single entry named by its base name to the path ZipFileEntry, overwriting
	 * any file there; returns an empty string on success or the IOException's text.
	 */
	public static String Zip(File fName, String ZipFileEntry){
		String rc ="";
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream in = null;
		try {
			fos = new FileOutputStream(ZipFileEntry);
			zos = new ZipOutputStream(fos);
		    ZipEntry ze= new ZipEntry(fName.getName());
		    zos.putNextEntry(ze);
		    
		    in = new FileInputStream(fName);
	 
		    byte[] buffer = new byte[1024];
		    int len;
		    // Copies chunks of up to 1024 bytes until read returns -1 at end of file.
		    while ((len = in.read(buffer)) > 0) {
		    	zos.write(buffer, 0, len);
		    }
	 	
		    zos.closeEntry();
		    zos.close();
	 	
		    fos.close();
	 
		    System.out.println("Regular file :" + fName.getCanonicalPath() + " is zipped to archive :" + ZipFileEntry);
			
		} 
		catch (IOException e) {
			rc = e.toString();
		}
		finally {
			// These closes release the handles when an IOException cuts the try block short.
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (zos != null) zos.close(); } catch (IOException e) { }
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
		return rc;

	}
}
