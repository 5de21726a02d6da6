package sollerix.lib.exchange;

import sollerix.lib.utils.LocaleSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class XorFileCopier {
	
	public static boolean copyXor(File targetFile, File srcFile) {
		if (!srcFile.exists()) return false;

		if (targetFile.exists()) {
			targetFile.delete();
		} else {
			targetFile.getParentFile().mkdirs();
		}
		
		// header starts with the upper-case file ending
		String name = targetFile.getName();
		int extIndex = name.lastIndexOf(".");
		
		String ending = "---";
		if (extIndex > 0) {
			ending = name.substring(extIndex + 1).toUpperCase(LocaleSupport.getDefaultLocale());
		}
		byte[] ext = ending.getBytes();
		
		// encrypt
		FileInputStream fin = null;
		FileOutputStream fout = null;
		
		try {
			fin = new FileInputStream(srcFile);
			fout = new FileOutputStream(targetFile);
			fout.write(ext, 0, ext.length);
			fout.write(new byte[] {1}, 0, 1);
			
			// Create and write a new key to the file
			byte[] key = new byte[4];
			Random rnd = new Random();
			int keyCounter = 0;
			rnd.nextBytes(key);
			fout.write(key, 0, key.length);
			
			// Read buffer
			byte[] buffer = new byte[4096];
			int fileBufLength = 0;
			
			for (int fPointer = 0; fPointer < srcFile.length(); fPointer += fileBufLength) {
				// Read from file into the buffer
				fileBufLength = fin.read(buffer);
				if (fileBufLength == -1) throw new IOException("Something went horribly wrong");
				
				byte[] cipherbuffer = new byte[fileBufLength];
				
				// Alter data byte by byte
				for (int i = 0; i < fileBufLength; i++) {
					// XOR with corresponding key byte. Increase key counter
					cipherbuffer[i] = (byte) (buffer[i] ^ key[keyCounter]);
					keyCounter++;
					if (keyCounter > 3) keyCounter = 0;
				}
				
				// Write to file
				fout.write(cipherbuffer, 0, fileBufLength);
			}
			
			return true;
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fin  != null) {try { fin.close();  } catch (IOException ex) { ex.printStackTrace(); }}
			if (fout != null) {try { fout.close(); } catch (IOException ex) { ex.printStackTrace(); }}
		}
		
		return false;
	}
	
}
