/*
 * Wraps the native credit-card recognizer as a lazily created singleton whose construction
 * triggers native library loading. initialize must run before recognize: it validates the license,
 * copies three ROM assets into the app's files directory when they are missing or differ in size,
 * and passes their paths to native initialization. The static license helpers copy a release or
 * developer license asset to a fixed local file before native validation. encrypt and decrypt
 * convert card numbers between UTF-8 text and Base64-encoded AES output.
 */
package com.rallelix.selvyocr.creditcard.recognizer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import com.rallelix.selvyocr.creditcard.nativelib.NativeLibLoader;
import com.rallelix.selvyocr.creditcard.selvycipher.CipherAES;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SelvyCreditCardRecognizer {

	public  static final int INIT_SUCCESS						= 0X00;		// 성공적으로 초기화되었음
	public  static final int INIT_ERROR_GENERIC					= 0X01;		// 초기화를 실패함
	public  static final int INIT_ERROR_FILE_NOT_FOUND			= 0X02;		// 입력파일이 존재하지 않거나 여는데 실패함
	public  static final int INIT_ERROR_LICENSE					= 0X03;		// 라이센스에 대한 에러
	
	private final static String TEXT_ROM_FILE					= "TEXT.ROM";												
	private final static String ROM_ASSET_DIR                   = "SELVY_CREDITCARD_ROM/";
	private final static String CHAR_ROM_FILE					= "CHAR.ROM";
	private final static String DC_ROM_FILE						= "DC.ROM";
	private final static String LICENSE_ASSET_DIR               = "SELVY_CREDITCARD_LICENSE";
	private final static String LICENSE_DEV_ASSET_DIR           = "Selvy_CreditCard_License"; // 개발자 라이선스를 위한 경로

	private final static String LICENSE_FILE_NAME				= "License.data";
	private final static String LICENSE_DEV_FILE_NAME			= "LicenseDev.data"; // 개발자 라이선스를 위한 파일명

	/**
	 * Static copy of NativeLibLoader's state. It is set by the constructor and rechecked by each
	 * static entry point, and finalize uses it to skip native teardown.
	 */
	private static boolean libraryLoaded						= false;

	private static SelvyCreditCardRecognizer instance = null;

	private SelvyCreditCardRecognizer() {
		super();
		libraryLoaded = NativeLibLoader.isLoaded();
	}

	/**
	 * synchronized so two concurrent first calls still create only one instance.
	 */
	public static synchronized SelvyCreditCardRecognizer getInstance() {
		if(instance == null) {
			instance = new SelvyCreditCardRecognizer();
		}
		return instance;
	}

	// ---------------------------------- Native 함수 선언 ------------------------------------
	private native int nInitialize(Context context, String textRomFile, String charRomFile, String dcRomFile, int nAnalData);
	private native int nRecognize(int[] data, int width, int height, String[] outputs);
	private native void nFinalize();

	// 입력된 Preview(YUV) 데이터를 RGB로 변환한다.
	public  native void nCvtPreview2RGB(byte[] data, int width, int height, int imageFormat, int startX, int startY, int endX, int endY, int[] outRGB);
	// 입력된 RGB 데이터의 Blur Level을 반환한다.
	public  native float nGetBlurValue(int[] data, int width, int height);
	// 입력된 Preview(YUV) 데이터의 Blur Level을 반환한다.
    public  native float nGetBlurValue2(byte[] yuvData, int width, int height);
    // 라이센스를 Validation
    private static native boolean nIsValidLicense(Context context, String licensePath);
    
	/**
	 * Returns year, month (1 to 12, given the minus one applied in getExpiryDate) and day. A
	 * result whose length is not 3 is ignored.
	 */
	private static native int[] nGetExpiredDate(Context context, String licensePath);
	// ----------------------------------------------------------------------------------------
	public int initialize(Context context) {
		// 라이센스검사
		if (!checkLicense(context)) {
			// The license is checked before any ROM work, so a failed check copies no files and
			// never runs native initialization.
			return INIT_ERROR_LICENSE;
		}

		File textFile = new File(context.getFilesDir(), TEXT_ROM_FILE);
		File charFile = new File(context.getFilesDir(), CHAR_ROM_FILE);
		File dcFile = new File(context.getFilesDir(), DC_ROM_FILE);

        String textRomAssetPath = ROM_ASSET_DIR + TEXT_ROM_FILE;
        String charRomAssetPath = ROM_ASSET_DIR + CHAR_ROM_FILE;
        String dcRomAssetPath = ROM_ASSET_DIR + DC_ROM_FILE;

        // TEXT ROM 복사
		if (!textFile.exists()) {
            if(!copyAssetToFile(context, textRomAssetPath, TEXT_ROM_FILE))
                return INIT_ERROR_FILE_NOT_FOUND;
		} else {
		    // An existing copy is replaced only when its byte length differs from the asset's. A
		    // same-size file with different content is kept.
		    if(!isAssetSizeMatching(context, textFile, textRomAssetPath)) {
                if(!copyAssetToFile(context, textRomAssetPath, TEXT_ROM_FILE))
                    return INIT_ERROR_FILE_NOT_FOUND;
            }
        }

		// CHAR ROM 복사
		if (!charFile.exists()) {
            if(!copyAssetToFile(context, charRomAssetPath, CHAR_ROM_FILE))
                return INIT_ERROR_FILE_NOT_FOUND;
		} else {
            if(!isAssetSizeMatching(context, charFile, charRomAssetPath)) {
                if(!copyAssetToFile(context, charRomAssetPath, CHAR_ROM_FILE))
                    return INIT_ERROR_FILE_NOT_FOUND;
            }
        }

        // DC ROM 복사
		if (!dcFile.exists()) {
            if(!copyAssetToFile(context, dcRomAssetPath, DC_ROM_FILE))
                return INIT_ERROR_FILE_NOT_FOUND;
		} else {
            if(!isAssetSizeMatching(context, dcFile, dcRomAssetPath)) {
                if(!copyAssetToFile(context, dcRomAssetPath, DC_ROM_FILE))
                    return INIT_ERROR_FILE_NOT_FOUND;
            }
        }

		// Returns the native result code directly, so any value other than 2 or 3 passes through
		// as-is.
		return nInitialize(context, textFile.getAbsolutePath(), charFile.getAbsolutePath(), dcFile.getAbsolutePath(), 0);
	}

	public boolean recognize(int[] data, int width, int height, String[] outputs) {
		// A zero native return means success, and the native side fills outputs. The caller's
		// array must be long enough for what the native side writes.
		boolean result = (nRecognize(data, width, height, outputs) == 0);
		// CardNumber가 '-'이면 인식오류로 간주한다.
		if(result) {
			String cardNumber = outputs[0];
			// When native recognition succeeds, outputs[0] must be non-null, or this throws
			// NullPointerException. A lone "-" turns success into failure.
			if(cardNumber.compareTo("-") == 0)
				result = false;
		}
		return result;
	}

	@SuppressWarnings("unused")
	@Override
	public void finalize() {
		// Calling a native method whose library is not loaded would throw UnsatisfiedLinkError.
		if (libraryLoaded) {
            nFinalize();
        }
	}

	private boolean isAssetSizeMatching(Context context, File file, String asset) {
	    boolean isMatch = true;

	    try {
	        // openFd throws for assets stored compressed in the APK. That counts as a mismatch, so
	        // such a file is recopied on every initialize.
	        AssetFileDescriptor fd = context.getAssets().openFd(asset);
	        long assetSize = fd.getLength();
	        fd.close();
            if(assetSize != file.length()) {
                isMatch = false;
            }
        } catch(IOException e) {
	        isMatch = false;
        }

        return isMatch;
    }

    private boolean copyAssetToFile(Context context, String fromFile, String toFile) {
        boolean result = true;

        // Both streams are closed on every path.
        try (InputStream input = context.getAssets().open(fromFile);
             OutputStream output = context.openFileOutput(toFile, Context.MODE_PRIVATE)) {
            copyStream(input, output);
            output.flush();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
        final int BUFFER_SIZE = 1024;

        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        // read returns -1 at end of stream, and only the bytes actually read are written, so a
        // short final chunk is copied exactly.
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

	/**
	 * Copies when the local file is missing, when bForce is true, or when the local length differs
	 * from the asset stream's available() count. Exceptions are only printed, so the caller cannot
	 * tell whether a copy happened.
	 */
	private static void copyAssetIfChanged(Context context, String assetFileName, String localFileName, boolean bForce) {
		
		// files폴더에 파일이 없거나, 강제복사이거나, Assets의 파일과 크기가 다르면
		// Assets로부터 files폴더로 파일을 복사한다.
		InputStream fis = null;
		FileOutputStream fos = null;
		
		File localFile = new File(context.getFilesDir(), localFileName);
		try {
			byte buf[] = new byte[1024];
			
			fis = context.getAssets().open(assetFileName);
			
			boolean bCopied = false;
			
			if (!localFile.exists()) {
				bCopied = true;
			} 
			else if (bForce && localFile.exists()) {
				bCopied = true;
			}
			else if (localFile.exists() && localFile.length() != fis.available()) {
				bCopied = true;
			} 
			
			if (bCopied) {
				// The old file is deleted first, so if the copy then fails no file or only a
				// partial file remains.
				localFile.delete();
				fos = new FileOutputStream(localFile);
				int len;
				while ((len = fis.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String findLicenseDir(Context context) {
        // 라이선스 경로 찾기
        String dir = LICENSE_ASSET_DIR;

        try {
            // Prefers the release directory name and falls back to the developer one. If neither
            // exists or listing fails, the release name is returned anyway.
            if(Arrays.asList(context.getAssets().list("")).contains(LICENSE_ASSET_DIR))
                dir = LICENSE_ASSET_DIR;
            else {
                if(Arrays.asList(context.getAssets().list("")).contains(LICENSE_DEV_ASSET_DIR))
                    dir = LICENSE_DEV_ASSET_DIR;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return dir;
    }

    private static boolean hasLicenseFile(Context context, String dir) {
	    boolean hasLicense = false;

	    try {
            // Only the release file name is looked for. A directory holding just the developer
            // file reports false.
            if(Arrays.asList(context.getAssets().list(dir)).contains(LICENSE_FILE_NAME))
                hasLicense = true;
        } catch(IOException e) {
            e.printStackTrace();
        }

        return hasLicense;
    }

	public static String encrypt(String cardNumber, byte[] aesKey, byte[] aesIV) {
        if(!libraryLoaded) { libraryLoaded = NativeLibLoader.isLoaded(); }
        
        String cipher = "";
        
        // A null cardNumber throws NullPointerException. A null cipher result becomes an empty
        // string rather than null.
        byte[] result = CipherAES.encrypt(cardNumber.getBytes(Charset.forName("UTF-8")), aesKey, aesIV);
        if (result == null) {
        	cipher = "";
        } else {
        	// Base64.DEFAULT wraps lines and ends with a newline, so the stored text carries
        	// trailing line breaks.
        	cipher = Base64.encodeToString(result, Base64.DEFAULT);
        }
        
        return cipher;
    }
    
    public static String decrypt(String cardCipher, byte[] aesKey, byte[] aesIV) {
        if(!libraryLoaded) { libraryLoaded = NativeLibLoader.isLoaded(); }
        
        String origin = "";
        
        // Base64.decode with DEFAULT accepts the line breaks that encrypt produced.
        byte[] cipherBytes = Base64.decode(cardCipher, Base64.DEFAULT);
        
        byte[] result = CipherAES.decrypt(cipherBytes, aesKey, aesIV);
        if (result == null) {
        	origin = "";        	
        } else {
        	origin = new String(result, Charset.forName("UTF-8"));
        }

        return origin;
    }
    
    /**
     * Concatenates the elements with no separator: {"12","34"} gives "1234". A null element is
     * appended as "null".
     */
    private String joinStrings(final String[] sarr) {
    	if(sarr == null) return "";
        final int len = sarr.length;
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < len; i++) {
            joined.append(sarr[i]);
        }
        return joined == null ? "" : joined.toString();
    }
    
    /**
     * Both license variants are copied under the same local name, License.data, which overwrites
     * whatever was there. Native validation then reads that single file.
     */
    public static boolean checkLicense(Context context) {
    	if(!libraryLoaded) { libraryLoaded = NativeLibLoader.isLoaded(); }

    	String licenseDir = findLicenseDir(context);
    	boolean isReleaseLicense = hasLicenseFile(context, licenseDir);

    	if (isReleaseLicense) {
    		String licenseFileName =  licenseDir + "/" + LICENSE_FILE_NAME;
			// bForce is true, so the asset is recopied on every call even if the local file
			// already matches.
			copyAssetIfChanged(context, licenseFileName, LICENSE_FILE_NAME, true);
    	} else {
    		String licenseDevFileName =  licenseDir + "/" + LICENSE_DEV_FILE_NAME;
    		copyAssetIfChanged(context, licenseDevFileName, LICENSE_FILE_NAME, true);
    	}

		boolean result = false;
		File licenseFile = new File(context.getFilesDir(), LICENSE_FILE_NAME);
		if (licenseFile != null && licenseFile.exists()) {
			String path = licenseFile.getAbsolutePath();
			if (path != null && !path.isEmpty()) {
				result = nIsValidLicense(context, path);
			}
		}

		// Retries with the developer license only when a release license was present and failed.
		// When no release file exists, the developer file was already the first attempt.
		if (!result && isReleaseLicense) {
			String licenseDevFileName =  licenseDir + "/" + LICENSE_DEV_FILE_NAME;
			copyAssetIfChanged(context, licenseDevFileName, LICENSE_FILE_NAME, true);

			if (licenseFile != null && licenseFile.exists()) {
				String path = licenseFile.getAbsolutePath();
				if (path != null && !path.isEmpty()) {
					result = nIsValidLicense(context, path);
				}
			}
		}

		return result;
    }

	/**
	 * Calls checkLicense only to place License.data locally; its result is ignored, so an invalid
	 * license still yields a date if the file can be read.
	 */
	public static Date getExpiryDate(Context context) {
		Date expiryDate = null;

		if (!libraryLoaded) {
			libraryLoaded = NativeLibLoader.isLoaded();
		}

		// 라이선스 파일 준비
		checkLicense(context);

		Calendar c = Calendar.getInstance();
		// Default result when no date can be read: year 0, January 1, midnight, with milliseconds
		// left from the current time.
		c.set(Calendar.YEAR, 0);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		expiryDate = c.getTime(); // 만료일을 얻지 못한 경우의 기본값

		// 라이선스 파일로부터 만료일 조회
		File licenseFile = new File(context.getFilesDir(), LICENSE_FILE_NAME);
		if (licenseFile != null && licenseFile.exists()) {
			String path = licenseFile.getAbsolutePath();
			if (path != null && !path.isEmpty()) {
				int[] ints = nGetExpiredDate(context, path);
				if (ints != null && ints.length == 3) {
					// An all-zero triple means no date and keeps the default.
					if (ints.length == 3 && (ints[0] != 0 || ints[1] != 0 || ints[2] != 0)) {
						// Calendar months start at 0, so a native month of 1 becomes Calendar
						// month 0. Setting the fields also clears the hour, minute and second.
						c.set(ints[0], ints[1] - 1, ints[2], 0, 0, 0); // Calendar month : 0 - january ~ 11 - december
						expiryDate = c.getTime(); // yyyy-mm-dd 00:00:00
					}
				}

			}
		}

		return expiryDate;
	}
}
