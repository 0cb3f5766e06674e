/*
 * Extracts a zip archive, read from a file path or from an open stream, into outputDir, which both
 * constructors create. Paths are joined by plain concatenation, so outputDir must end with a
 * separator: "/out/" + "img/a.png". unzip creates each entry's parent folders, writes files one at
 * a time and reports a running file count to an optional listener. getEntriesCount reads the
 * archive through zipPath.
 */
package com.belberex.faceinhole.common.core;

import com.belberex.utils.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String zipPath;
    private String outputDir;
    /**
     * Set only by the stream constructor. unzip closes it and sets it to null, so a stream-based
     * instance can extract only once.
     */
    private InputStream inputStream;
	
    public Decompress(String zipFile, String unzipLocation) {
        zipPath = zipFile;
        outputDir = unzipLocation;
        createDirectory("");
    }
    
    public Decompress(InputStream zipStream, String unzipLocation) {
    	inputStream = zipStream;
        outputDir = unzipLocation;
        createDirectory("");
    }

    /**
     * Gets the number of entries in the compressed file
     *
     * @return Number of entries
     */
    public int getEntriesCount() {
        // Any IOException while opening or closing the archive is reported as 0 entries.
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            int count = zipFile.size();
            zipFile.close();
            return count;
        }
        catch(IOException e) {
            return 0;
        }
    }

    /**
     * Unzips file from the compressed file
     *
     * @return false when extraction stopped on an error
     */
    public boolean unzip(DecompressInterface listener) {
    	
        ZipInputStream zin = null;
		BufferedInputStream bin = null;
        try {
            
        	// A file path, when set, is used instead of a stream.
        	if(zipPath!=null){
        		
	            FileInputStream fin = new FileInputStream(zipPath);
	            
	            zin = new ZipInputStream(fin);
        	}else{
        		zin = new ZipInputStream(inputStream);
        	}

            ZipEntry ze = null;
            
            int count = 0;
            while ((ze = zin.getNextEntry()) != null) {
                // Backslashes become slashes, so "img\a.png" is treated as "img/a.png" by the
                // checks and parent-folder logic below.
                String zeName = ze.getName().replace("\\", "/");

                // Whole path segments are compared, so "../x" and "a/../../x" are skipped, while
                // "a..b/x" is extracted.
                if (!isWithinOutputDir(zeName)) {
                    MyLog.d("Decompress", "Skipping entry "+zeName);
                    continue;
                }

                // The entry's whole parent path is created here.
                if (zeName.contains("/")) {
                    // For "img/sub/a.png", parentDir is "img/sub".
                    String parentDir = zeName.substring(0, zeName.lastIndexOf("/"));
                    createDirectory(parentDir);
                }

                if (ze.isDirectory()) {
                    createDirectory(ze.getName());
                }
                else {
                    // A ZipInputStream read returns -1 at the end of the current entry, so this
                    // wrapper copies one entry only.
                    bin = new BufferedInputStream(zin);
                    MyLog.d("Decompress", "File "+outputDir + zeName);

                    // Only files are counted, not folders or skipped entries, and the listener
                    // runs before the file is written: a count of 3 means the third file is
                    // starting.
                    count++;
                    if(listener!=null)listener.unzipProgress(count);
                    
                    try (FileOutputStream fout = new FileOutputStream(new File(outputDir + zeName))) {
                        int size = 0;
                        byte[] buffer = new byte[1024];
                        while ((size = bin.read(buffer, 0, buffer.length)) >= 0) {
                            fout.write(buffer, 0, size);
                        }
                    }
                    
                }
            }

        }
        catch(Exception ex) {
        	// Any exception stops extraction and is reported to the caller. Entries already written
        	// stay on disk.
        	MyLog.d("Decompress", "unzip", ex);
        	return false;
        }finally{

            try{
            	if(bin!=null)bin.close();
            	if(inputStream!=null)inputStream.close();
				if(zin!=null)zin.close();
				inputStream=null;
			}catch(Exception ex){
				MyLog.d("Decompress", "unzip", ex);
			}
        }
        return true;
    }


    private static boolean isWithinOutputDir(String entryName) {
        for (String part : entryName.split("/")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * mkdirs also creates missing parents; if it fails, the later FileOutputStream throws and
     * unzip returns false.
     */
    private void createDirectory(String dir) {
        File f = new File(outputDir + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public interface DecompressInterface {

        public void unzipProgress(int count);
    }
}
