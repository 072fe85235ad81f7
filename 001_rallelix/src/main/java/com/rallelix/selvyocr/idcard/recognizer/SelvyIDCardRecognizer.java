/*
 * Wraps a native card-recognition engine in a lazily created singleton and turns its raw string
 * output into fixed-layout lists. Setup starts with isValidLicense, which copies a license asset
 * into the app's files directory and checks it natively. initialize then copies three ROM assets
 * there as well and hands their joined paths to nInitialize. Recognition takes a Bitmap or an int
 * pixel array. getResult and the Rect getters that take only sizes get no image, so they read the
 * state the native side keeps from the last recognition. Result lists are indexed by RECOG_FIELD
 * ordinals and can also be appended to a CSV file or encrypted field by field through CipherAES.
 */
package com.rallelix.selvyocr.idcard.recognizer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import com.rallelix.selvycipher.CipherAES;
import com.rallelix.selvyimageprocessing.SelvyImageProcessing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one instance exists per process through getInstance, but the license and crypto helpers are
 * static and work without it. The library-load flag is shared by both paths.
 */
public class SelvyIDCardRecognizer {

    /**
     * Each constant's ordinal is a slot index in the lists that getResult returns, so the lists
     * always have 12 entries. Reordering or inserting constants moves every slot that callers read
     * by position.
     */
    public enum RECOG_FIELD {
        TYPE,
        NAME,
        REGISTRATION_NUMBER,
        ISSUE_DATE,
        LICENSE_NUMBER,
        ORGANIZATION,
        NATION,
        RESIDENT_STATUS,
        LICENSE_APTITUDE_DATE,
        LICENSE_TYPE,
        ADDRESS,
        IDENTIFICATION_NUMBER
    }

    /**
     * Compared against nGetType() to choose how the native string array is laid out; TYPE_UNKNOWN
     * makes getResult return the all-empty list.
     */
    public final static int TYPE_UNKNOWN = -1;
    public final static int TYPE_IDCARD = 0;
    public final static int TYPE_DRIVER_LICENSE = 1;
    public final static int TYPE_ALIEN_REGISTRATION = 2;
    public final static int TYPE_IDCARD_FOREIGN = 3;

    /**
     * initialize returns LICENSE_CHECK_FAILED or FILE_NOT_FOUND from its own checks and otherwise
     * whatever nInitialize returns; recognize2 treats any value other than SUCCESS as failure.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_FAIL = 1;
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_LICENSE_CHECK_FAILED = 3;
    public static final int ERROR_CODE_REGISTRATION_NUMBER_FAIL = 4;
    public static final int ERROR_CODE_UNKNOWN = 5;
    public static final int ERROR_CODE_FIND_FAIL = 6;

    /**
     * These labels fill the TYPE slot of getResult and the first CSV column of getResult(File);
     * the encrypted getResult encrypts them like any other field.
     */
    public static final String STR_TYPE_IDCARD = "주민등록증"; //식별 결과 중 유형에 대한 식별 결과 코드입니다.
    public static final String STR_TYPE_IDCARD_FOREIGN = "주민등록증(재외국민)"; //식별 결과 중 유형에 대한 식별 결과 코드입니다.
    public static final String STR_TYPE_DRIVER_LICENSE = "자동차운전면허증"; //식별 결과 중 유형에 대한 식별 결과 코드입니다.
    public static final String STR_TYPE_ALIEN_REGISTRATION = "외국인등록증"; //식별 결과 중 유형에 대한 식별 결과 코드입니다.
    //=========================================================================
    // PRIVATE CONSTANTS
    //=========================================================================
    private final static int FIND_MODE = 0x200;
    /**
     * FIND_MODE above is passed as the option argument and this flag as bIsLive to every
     * recognize2 and recognizeRTR call, so callers cannot change either.
     */
    private final static boolean USE_WHITE_BALANCE = true;


    //=========================================================================
    // PRIVATE VARIABLES
    //=========================================================================
    private static SelvyIDCardRecognizer mSelvyIDCardRecognizer;
    /**
     * Set by the constructor and retried by each static entry point while still false, so encrypt,
     * decrypt and the license checks also load the library when no instance has been made.
     */
    private static boolean mIsLibraryLoadSuccess = false;

    //=========================================================================
    // PRIVATE CONSTANTS - ROM & LICENSE 경로 관련 상수
    //=========================================================================
    private static final String ROM_DIR = "SELVY_IDCARD_ROM/";
    /**
     * Asset names under ROM_DIR; initialize copies each to the same bare name in getFilesDir().
     */
    private static final String ROM_FILENAME1 = "TD.ROM";
    private static final String ROM_FILENAME2 = "TR.ROM";
    private static final String ROM_FILENAME3 = "TR.dict";
    /**
     * Asset folders searched for the license, in this order; the first one present at the asset
     * root is used.
     */
    private static final String LICENSE_DIR1 = "SELVY_IDCARD_LICENSE";
    private static final String LICENSE_DIR2 = "Selvy_IDCard_License";
    /**
     * Whichever license asset is chosen, it is always written to the files directory under the
     * commercial file name, which is the path the native checks read.
     */
    private static final String COMMERCIAL_LICENSE_FILENAME = "License.data";
    private static final String DEVELOPMENT_LICENSE_FILENAME = "LicenseDev.data";

    //=========================================================================
    // PRIVATE NATIVE METHODS
    //=========================================================================

    private native int nInitialize(Context context, String romPaths, int option, boolean enableRecognizeAddress);

    private native void nRecognize(Bitmap image);

    /**
     * outputVal is filled by native code; recognize2(Bitmap) allocates 8 ints for it.
     */
    private native int nRecognize2(Bitmap image, int option, boolean bIsLive, int[] outputVal);

    private native int nRecognizeRTR(int[] srcData, int imageWidth, int imageHeight, int option, boolean bIsLive, int[] outputVal);

    private native void nFinalize();

    private native int nGetType();

    /**
     * Every caller in this class passes null for the key.
     */
    private native String[] nGetResult(String agreementKey);

    private native int[] nGetRRNRect(int imageWidth, int imageHeight, boolean isInputImage);

    private native int[] nGetRRNRectRange(Bitmap image, boolean isInputImage, int startIdx, int len);

    private native int[] nGetPhotoRect(int imageWidth, int imageHeight, int type);

    private native int[] nGetLicenseNumberRect(int imageWidth, int imageHeight, boolean isInputImage);

    private native int[] nGetLicenseMiddleNumberRect(Bitmap image, boolean isInputImage);

    private native int[] nGetIssuedDateRect(int imageWidth, int imageHeight, boolean isInputImage);

    private static native boolean nIsValidLicense(Context context, String licenseFilePath);

    private static native int[] nGetExpiredDate(Context context, String licenseFilePath);

    private native boolean nIsValidCard(Bitmap image, int type, boolean isInputImage);

    private native boolean nIsValidResult();

    private native boolean nIsValidRegistrationNumber();

    //=========================================================================
    // CONSTRUCTIONS DESTRUCTIONS
    //=========================================================================
    //private to avoid singleton violation
    private SelvyIDCardRecognizer() {
        // The result of library loading is kept in the static flag rather than thrown, so a failed
        // load shows up later through the native calls and the static retries.
        mIsLibraryLoadSuccess = SelvyImageProcessing.init();
    }

    /**
     * synchronized so that two threads calling at once cannot each construct an instance and run
     * the library init twice.
     */
    public static synchronized SelvyIDCardRecognizer getInstance() {
        if (mSelvyIDCardRecognizer == null) {
            mSelvyIDCardRecognizer = new SelvyIDCardRecognizer();
        }
        return mSelvyIDCardRecognizer;
    }

    //=========================================================================
    // PUBLIC INITIALIZATION
    //=========================================================================
    public int initialize(Context context, int option, boolean useRecognizeAddress) {
        // The license is checked on every call before any file is touched, so a failed check
        // returns without copying ROMs.
        boolean ret = isValidLicense(context);
        if (!ret) {
            return ERROR_CODE_LICENSE_CHECK_FAILED;
        }
        // Paths are built before the files exist so that the same File objects can be tested for
        // existence and later give the absolute paths passed to native code.
        File romFile1 = new File(context.getFilesDir(), ROM_FILENAME1);
        File romFile2 = new File(context.getFilesDir(), ROM_FILENAME2);
        File romFile3 = new File(context.getFilesDir(), ROM_FILENAME3);

        // A ROM already on disk is only recopied when checkSum finds its length differs from the
        // asset; an absent one is always copied. The same pattern repeats for all three files, and
        // any failed copy stops initialization.
        if (romFile1 != null && romFile1.exists()) {
            if (!checkSum(context, romFile1, ROM_DIR + ROM_FILENAME1)) {
                if (!copyAsset(context, ROM_DIR + ROM_FILENAME1, ROM_FILENAME1)) {
                    return ERROR_CODE_FILE_NOT_FOUND;
                }
            }
        } else {
            if (!copyAsset(context, ROM_DIR + ROM_FILENAME1, ROM_FILENAME1)) {
                return ERROR_CODE_FILE_NOT_FOUND;
            }
        }

        if (romFile2 != null && romFile2.exists()) {
            if (!checkSum(context, romFile2, ROM_DIR + ROM_FILENAME2)) {
                if (!copyAsset(context, ROM_DIR + ROM_FILENAME2, ROM_FILENAME2)) {
                    return ERROR_CODE_FILE_NOT_FOUND;
                }
            }
        } else {
            if (!copyAsset(context, ROM_DIR + ROM_FILENAME2, ROM_FILENAME2)) {
                return ERROR_CODE_FILE_NOT_FOUND;
            }
        }

        if (romFile3 != null && romFile3.exists()) {
            if (!checkSum(context, romFile3, ROM_DIR + ROM_FILENAME3)) {
                if (!copyAsset(context, ROM_DIR + ROM_FILENAME3, ROM_FILENAME3)) {
                    return ERROR_CODE_FILE_NOT_FOUND;
                }
            }
        } else {
            if (!copyAsset(context, ROM_DIR + ROM_FILENAME3, ROM_FILENAME3)) {
                return ERROR_CODE_FILE_NOT_FOUND;
            }
        }

        // The three absolute paths are joined with "::::" in the order TD, TR, dict into one
        // string, so the native side receives a single argument.
        return nInitialize(context, romFile1.getAbsolutePath() + "::::" + romFile2.getAbsolutePath() + "::::" + romFile3.getAbsolutePath(),
                option, useRecognizeAddress);
    }

    //=========================================================================
    // PUBLIC METHODS
    //=========================================================================

    public void recognize(Bitmap image) {
        nRecognize(image);
    }

    /**
     * Returns the 8-int output array when the native call returns ERROR_CODE_SUCCESS and null for
     * any other code, which drops the code itself.
     */
    public int[] recognize2(Bitmap image) {
        int[] outputVal = new int[8];
        int ret = nRecognize2(image, FIND_MODE, USE_WHITE_BALANCE, outputVal);

        if (ret != ERROR_CODE_SUCCESS) {
            return null;
        }
        return outputVal;
    }

    /**
     * Unlike the overload above, this returns the native code and leaves the caller to size
     * outputVal.
     */
    public int recognize2(Bitmap image, int[] outputVal) {
        return nRecognize2(image, FIND_MODE, USE_WHITE_BALANCE, outputVal);
    }

    /**
     * srcData holds the raw pixels with the given width and height; the same fixed option and flag
     * are used as in recognize2.
     */
    public int recognizeRTR(int[] srcData, int imageWidth, int imageHeight, int[] outputVal) {
        return nRecognizeRTR(srcData, imageWidth, imageHeight, FIND_MODE, USE_WHITE_BALANCE, outputVal);
    }

    /**
     * Public so callers can release native resources directly; it only forwards to nFinalize.
     */
    @Override
    public void finalize() {
        nFinalize();
    }

    /**
     * Appends one comma-separated line to batchFile, then returns the same fields as getResult().
     * For ID cards, the line is type, name, registration number (both parts with no comma), date,
     * and organisation. For driver licenses, it is type, name, registration number, date,
     * organisation, license number, and aptitude date. Other types, and a null result or one
     * shorter than getResult() needs, append only the newline.
     */
    public ArrayList<String> getResult(File batchFile) {
        // Type and strings are read before the file is opened, and getResult() reads them again at
        // the end, so both reflect the same recognition only if nothing runs natively in between.
        int type = nGetType();
        String[] recogResult = nGetResult(null);
        // The stream is opened in append mode, so each call adds one line and earlier lines are
        // kept; try-with-resources closes it even when a write throws.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(batchFile, true))) {

            // CSV values are written raw: dates are not post-processed and fields are not quoted,
            // so a comma inside a recognized string shifts later columns. getBytes() uses the
            // platform default charset.
            if ((type == TYPE_IDCARD || type == TYPE_IDCARD_FOREIGN) && recogResult != null && recogResult.length >= 5) {
                bos.write((type == TYPE_IDCARD ? STR_TYPE_IDCARD : STR_TYPE_IDCARD_FOREIGN).getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[0].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[1].getBytes());
                bos.write(recogResult[2].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[3].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[4].getBytes());

            } else if (type == TYPE_DRIVER_LICENSE && recogResult != null && recogResult.length >= 10) {
                // Driver-license columns come from array positions 2, 3+4, 5, 6, 0+1 and 7, so the
                // license number follows the organisation instead of leading as it does in
                // getResult().
                bos.write(STR_TYPE_DRIVER_LICENSE.getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[2].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[3].getBytes());
                bos.write(recogResult[4].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[5].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[6].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[0].getBytes());
                bos.write(recogResult[1].getBytes());
                bos.write(",".getBytes());
                bos.write(recogResult[7].getBytes());
            }

            // Written even when no branch matched, so an unknown or short result still leaves an
            // empty line in the batch file.
            bos.write('\n');
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return getResult();
    }

    /**
     * Each slot starts as "", so fields a card type does not have, and every field on an early
     * return, are empty strings rather than null.
     */
    public ArrayList<String> getResult() {
        ArrayList<String> result = new ArrayList<>();

        // values().length is 12, one slot per RECOG_FIELD.
        for (int i = 0; i < RECOG_FIELD.values().length; i++) {
            result.add("");
        }

        int type = nGetType();

        // Unknown type and a null array both return the all-empty list, as does any array shorter
        // than the minimum for its type.
        if (type == TYPE_UNKNOWN) {
            return result;
        }

        String[] recogResult = nGetResult(null);

        if (recogResult == null) {
            return result;
        }
        // ID-card layout: 0 name, 1 and 2 registration number parts, 3 issue date, 4 organisation,
        // optional 5 address. Both card variants share this layout and differ only in the TYPE
        // label.
        if (type == TYPE_IDCARD || type == TYPE_IDCARD_FOREIGN) {
            if (recogResult.length < 5) {
                return result;
            }
            if (type == TYPE_IDCARD) {
                result.set(RECOG_FIELD.TYPE.ordinal(), STR_TYPE_IDCARD);
            } else {
                result.set(RECOG_FIELD.TYPE.ordinal(), STR_TYPE_IDCARD_FOREIGN);
            }
            result.set(RECOG_FIELD.NAME.ordinal(), recogResult[0]);
            // The two registration parts are concatenated without a separator, for example
            // "123456" and "1234567" give "1234561234567".
            String[] registrationNumberList = {recogResult[1], recogResult[2]};
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), mergeStringArray(registrationNumberList));
            // TYPE_IDCARD is passed for the foreign variant too; the date post-processing only
            // passes type along when it recurses, so it does not change the result.
            String issueDate = postProcForDate(TYPE_IDCARD, recogResult[3]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), issueDate);
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), recogResult[4]);

            // Address is filled only when the native array carries a sixth element.
            if (recogResult.length > 5) {
                result.set(RECOG_FIELD.ADDRESS.ordinal(), recogResult[5]);
            }
        } else if (type == TYPE_DRIVER_LICENSE) {
            // Driver-license layout: 0 and 1 license number parts, 2 name, 3 and 4 registration
            // parts, 5 issue date, 6 organisation, 7 aptitude date, 8 license type, 9
            // identification number, optional 10 address.
            if (recogResult.length < 10) {
                return result;
            }

            result.set(RECOG_FIELD.TYPE.ordinal(), STR_TYPE_DRIVER_LICENSE);

            // A non-empty first part is joined to the second with one space, for example "11" and
            // "12-345678-90" give "11 12-345678-90"; an empty first part leaves only the second.
            if (!recogResult[0].equals("")) {
                String[] licenseNum = {recogResult[0], " ", recogResult[1]};
                result.set(RECOG_FIELD.LICENSE_NUMBER.ordinal(), mergeStringArray(licenseNum));
            } else {
                result.set(RECOG_FIELD.LICENSE_NUMBER.ordinal(), recogResult[1]);
            }
            result.set(RECOG_FIELD.NAME.ordinal(), recogResult[2]);
            String[] registrationNumberList = {recogResult[3], recogResult[4]};
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), mergeStringArray(registrationNumberList));
            String issueDate = postProcForDate(type, recogResult[5]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), issueDate);
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), recogResult[6]);
            // The aptitude date goes through its own routine, which keeps the last six digits and
            // prefixes "20", not through the general date parser.
            String licenseAptitudeDate = postProcForAptitudeDate(recogResult[7]);
            result.set(RECOG_FIELD.LICENSE_APTITUDE_DATE.ordinal(), licenseAptitudeDate);
            result.set(RECOG_FIELD.LICENSE_TYPE.ordinal(), recogResult[8]);
            result.set(RECOG_FIELD.IDENTIFICATION_NUMBER.ordinal(), recogResult[9]);

            if (recogResult.length > 10) {
                result.set(RECOG_FIELD.ADDRESS.ordinal(), recogResult[10]);
            }
        } else if (type == TYPE_ALIEN_REGISTRATION) {
            // Alien-registration layout: 0 and 1 registration parts, 2 and 3 name parts, 4 nation,
            // 5 status code, 6 issue date, 7 organisation; slots such as LICENSE_NUMBER stay
            // empty.
            if (recogResult.length < 8) {
                return result;
            }
            result.set(RECOG_FIELD.TYPE.ordinal(), STR_TYPE_ALIEN_REGISTRATION);
            String[] registrationNumberList = {recogResult[0], recogResult[1]};
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), mergeStringArray(registrationNumberList));

            // The second name part is appended after a space only when it is non-empty, so a
            // single-part name gets no trailing space.
            if (!recogResult[3].equals("")) {
                String[] nameList = {recogResult[2], " ", recogResult[3]};
                result.set(RECOG_FIELD.NAME.ordinal(), mergeStringArray(nameList));
            } else {
                result.set(RECOG_FIELD.NAME.ordinal(), recogResult[2]);
            }
            result.set(RECOG_FIELD.NATION.ordinal(), recogResult[4]);
            // The raw status code is swapped for its table label; a code not in the table becomes
            // "".
            String matchedResidentStatus = getMatchedResidentStatus(recogResult[5]);
            result.set(RECOG_FIELD.RESIDENT_STATUS.ordinal(), matchedResidentStatus);
            String issueDate = postProcForDate(type, recogResult[6]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), issueDate);
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), recogResult[7]);
        }

        return result;
    }

    /**
     * Same slot layout and length checks as getResult(), but each filled field is passed
     * separately through encrypt with the given key and IV. Slots that stay empty are plain "" and
     * are not encrypted.
     */
    public ArrayList<String> getResult(byte[] agreementKey, byte[] agreementIv) {
        ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < RECOG_FIELD.values().length; i++) {
            result.add("");
        }

        int type = nGetType();

        if (type == TYPE_UNKNOWN) {
            return result;
        }

        // The agreement key used here is for local encryption only; native results are still
        // fetched with a null key.
        String[] recogResult = nGetResult(null);

        if (recogResult == null) {
            return result;
        }

        if (type == TYPE_IDCARD || type == TYPE_IDCARD_FOREIGN) {
            if (recogResult.length < 5) {
                return result;
            }
            if (type == TYPE_IDCARD) {
                result.set(RECOG_FIELD.TYPE.ordinal(), encrypt(STR_TYPE_IDCARD, agreementKey, agreementIv));
            } else {
                result.set(RECOG_FIELD.TYPE.ordinal(), encrypt(STR_TYPE_IDCARD_FOREIGN, agreementKey, agreementIv));
            }
            result.set(RECOG_FIELD.NAME.ordinal(), encrypt(recogResult[0], agreementKey, agreementIv));
            // Plain + concatenation gives the same text as mergeStringArray for non-null parts.
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), encrypt(recogResult[1] + recogResult[2], agreementKey, agreementIv));
            String issueDate = postProcForDate(TYPE_IDCARD, recogResult[3]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), encrypt(issueDate, agreementKey, agreementIv));
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), encrypt(recogResult[4], agreementKey, agreementIv));

            if (recogResult.length > 5) {
                result.set(RECOG_FIELD.ADDRESS.ordinal(), encrypt(recogResult[5], agreementKey, agreementIv));
            }
        } else if (type == TYPE_DRIVER_LICENSE) {
            if (recogResult.length < 10) {
                return result;
            }

            result.set(RECOG_FIELD.TYPE.ordinal(), encrypt(STR_TYPE_DRIVER_LICENSE, agreementKey, agreementIv));

            if (!recogResult[0].equals("")) {
                result.set(RECOG_FIELD.LICENSE_NUMBER.ordinal(), encrypt(recogResult[0] + " " + recogResult[1], agreementKey, agreementIv));
            } else {
                result.set(RECOG_FIELD.LICENSE_NUMBER.ordinal(), encrypt(recogResult[1], agreementKey, agreementIv));
            }
            result.set(RECOG_FIELD.NAME.ordinal(), encrypt(recogResult[2], agreementKey, agreementIv));
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), encrypt(recogResult[3] + recogResult[4], agreementKey, agreementIv));
            String issueDate = postProcForDate(type, recogResult[5]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), encrypt(issueDate, agreementKey, agreementIv));
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), encrypt(recogResult[6], agreementKey, agreementIv));
            String licenseAptitudeDate = postProcForAptitudeDate(recogResult[7]);
            result.set(RECOG_FIELD.LICENSE_APTITUDE_DATE.ordinal(), encrypt(licenseAptitudeDate, agreementKey, agreementIv));
            result.set(RECOG_FIELD.LICENSE_TYPE.ordinal(), encrypt(recogResult[8], agreementKey, agreementIv));
            result.set(RECOG_FIELD.IDENTIFICATION_NUMBER.ordinal(), encrypt(recogResult[9], agreementKey, agreementIv));

            if (recogResult.length > 10) {
                result.set(RECOG_FIELD.ADDRESS.ordinal(), encrypt(recogResult[10], agreementKey, agreementIv));
            }
        } else if (type == TYPE_ALIEN_REGISTRATION) {
            if (recogResult.length < 8) {
                return result;
            }
            if (type == TYPE_ALIEN_REGISTRATION) {
                result.set(RECOG_FIELD.TYPE.ordinal(), encrypt(STR_TYPE_ALIEN_REGISTRATION, agreementKey, agreementIv));
            }
            // Field order and join rules match the alien-registration branch of getResult(); only
            // the encryption is added.
            result.set(RECOG_FIELD.REGISTRATION_NUMBER.ordinal(), encrypt(recogResult[0] + recogResult[1], agreementKey, agreementIv));

            if (!recogResult[3].equals("")) {
                result.set(RECOG_FIELD.NAME.ordinal(), encrypt(recogResult[2] + " " + recogResult[3], agreementKey, agreementIv));
            } else {
                result.set(RECOG_FIELD.NAME.ordinal(), encrypt(recogResult[2], agreementKey, agreementIv));
            }
            result.set(RECOG_FIELD.NATION.ordinal(), encrypt(recogResult[4], agreementKey, agreementIv));
            String matchedResidentStatus = getMatchedResidentStatus(recogResult[5]);
            result.set(RECOG_FIELD.RESIDENT_STATUS.ordinal(), encrypt(matchedResidentStatus, agreementKey, agreementIv));
            String issueDate = postProcForDate(type, recogResult[6]);
            result.set(RECOG_FIELD.ISSUE_DATE.ordinal(), encrypt(issueDate, agreementKey, agreementIv));
            result.set(RECOG_FIELD.ORGANIZATION.ordinal(), encrypt(recogResult[7], agreementKey, agreementIv));
        }
        recogResult = null;
        return result;
    }

    /**
     * Native Rect arrays are read as left, top, right, bottom, the order of the Rect constructor;
     * a null array gives null. This overload finds the registration number range from the given
     * image.
     */
    public Rect getRRNRect(Bitmap image, boolean isInputImage, int startIdx, int len) {
        int[] foundRect = nGetRRNRectRange(image, isInputImage, startIdx, len);
        if (foundRect == null) {
            return null;
        }
        // Only the first four entries are used; an array shorter than four would throw
        // ArrayIndexOutOfBoundsException.
        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    public Rect getRRNRect(int imageWidth, int imageHeight, boolean isInputImage) {
        int[] foundRect = nGetRRNRect(imageWidth, imageHeight, isInputImage);

        if (foundRect == null) {
            return null;
        }

        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    public Rect getLicenseNumberRect(Bitmap image, boolean isInputImage) {
        int[] foundRect = nGetLicenseMiddleNumberRect(image, isInputImage);
        if (foundRect == null) {
            return null;
        }
        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    public Rect getLicenseNumberRect(int imageWidth, int imageHeight, boolean isInputImage) {
        int[] foundRect = nGetLicenseNumberRect(imageWidth, imageHeight, isInputImage);

        if (foundRect == null) {
            return null;
        }

        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    /**
     * Always null for isInputImage true. Otherwise the photo box is looked up for the type found
     * by the last recognition.
     */
    public Rect getPhotoRect(int imageWidth, int imageHeight, boolean isInputImage) {
        if (isInputImage) {
            return null;
        }

        int type = nGetType();
        int[] foundRect = nGetPhotoRect(imageWidth, imageHeight, type);

        if (foundRect == null) {
            return null;
        }

        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    public Rect getIssuedDateRect(int imageWidth, int imageHeight, boolean isInputImage) {
        int[] foundRect = nGetIssuedDateRect(imageWidth, imageHeight, isInputImage);

        if (foundRect == null) {
            return null;
        }

        return new Rect(foundRect[0], foundRect[1], foundRect[2], foundRect[3]);
    }

    /**
     * A null or recycled bitmap returns false before any native call, so native code never
     * receives an unusable image.
     */
    public boolean isValidCard(Bitmap image, boolean isInputImage) {
        if (image == null || image.isRecycled()) {
            return false;
        }

        // The check uses the card type from the last recognition, not one derived from this image.
        int type = nGetType();
        return nIsValidCard(image, type, isInputImage);
    }

    public boolean isValidResult() {
        return nIsValidResult();
    }

    public boolean isValidRegistrationNumber() {
        return nIsValidRegistrationNumber();
    }

    //=========================================================================
    // PRIVATE METHODS - ROM 복사관련
    //=========================================================================
    private boolean checkSum(Context context, File file, String path_asset) {
        // Only the byte length of the asset and the file are compared; a file of the same size but
        // different content passes. An asset that cannot be opened counts as a mismatch and
        // triggers a copy, which then fails the same way.
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(path_asset);
            long size = fd.getLength();
            fd.close();

            // For example, a 100-byte file against a 120-byte asset returns false and initialize
            // recopies it.
            if (size != file.length()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    private boolean copyAsset(Context context, String path_asset, String path) {
        // MODE_PRIVATE truncates any existing file, so a failed length check is repaired by
        // rewriting the whole file. Both streams are closed on every path.
        try (InputStream in = context.getAssets().open(path_asset);
             OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
            copyFile(in, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies until read returns -1 in 1024-byte chunks, writing only the count actually read so
     * the last partial chunk is not padded.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Unlike copyAsset, errors are only printed and nothing is returned, so callers detect failure
     * only by checking the destination file afterwards.
     */
    private static void copyFiles(Context context, String srcFilePath, String dstFilePath,
                                  boolean overWrite) {
        InputStream in = null;
        FileOutputStream out = null;
        byte[] buffer = new byte[1024];
        int read;

        File dstFile = new File(context.getFilesDir(), dstFilePath);

        try {
            in = context.getAssets().open(srcFilePath);

            // Copies when the file is missing, when overWrite is set, or when its length differs
            // from in.available(), which InputStream defines as an estimate. Both callers pass
            // overWrite true, so any asset that opens is always copied.
            boolean copy = (!dstFile.exists() ||
                    (overWrite && dstFile.exists()) ||
                    (dstFile.exists() && (dstFile.length() != in.available())));

            if (copy) {
                // The old file is deleted before writing; if the asset cannot be opened, the
                // exception is thrown earlier and the old file stays in place.
                dstFile.delete(); // 기존 파일 삭제
                out = new FileOutputStream(dstFile);
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Defaults to LICENSE_DIR1 when neither folder is listed or listing fails, so a later asset
     * lookup under it simply finds nothing.
     */
    private static String checkLicenseDir(Context context) {
        String licenseDir = LICENSE_DIR1;
        try {
            // list("") returns the names at the asset root; it is listed again for the second
            // test.
            if (Arrays.asList(context.getAssets().list("")).contains(LICENSE_DIR1)) {
                licenseDir = LICENSE_DIR1;
            } else if (Arrays.asList(context.getAssets().list("")).contains(LICENSE_DIR2)) {
                licenseDir = LICENSE_DIR2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return licenseDir;
    }

    private static boolean haveCommercialLicense(Context context, String licenseDir) {
        // 상용라이센스 파일이 있는지 확인
        boolean ret = false;
        // A listing failure is treated as no commercial license, which sends isValidLicense to the
        // development file.
        try {
            ret = Arrays.asList(context.getAssets().list(licenseDir)).contains(COMMERCIAL_LICENSE_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Either spelling of a code matches, for example "D2" or "D-2" both give the label ending in
     * "(D-2)". Matching is exact and case-sensitive, and the first matching row wins.
     */
    private String getMatchedResidentStatus(String residentStatus) {
        String matchedStatus = "";

        for (int i = 0; i < LIST_RESIDENT_STATUS.length; i++) {
            if (residentStatus.equals(LIST_RESIDENT_STATUS[i][0]) ||
                    residentStatus.equals(LIST_RESIDENT_STATUS[i][1])) {
                return LIST_RESIDENT_STATUS[i][2];
            }
        }

        return matchedStatus;
    }

    /**
     * Returns an eight-digit yyyymmdd string or "". If split yields no parts, as for an input of
     * only dots, the corrected string itself is returned.
     */
    private String postProcForDate(int type, String date) {
        // Spaces are removed and the first yyyy.m.d match is kept, so surrounding characters are
        // dropped before splitting.
        String dateString = date_correction(date);
        String[] dateSplit = dateString.split("[.]");
        if (dateSplit.length > 3) {
            String temp = dateString.replaceAll("[.]", "");
            if (temp.length() == 8) {
                dateSplit[0] = temp.substring(0, 4);
                dateSplit[1] = temp.substring(4, 6);
                dateSplit[2] = temp.substring(6, 8);
            }
        }

        if (dateSplit != null && dateSplit.length > 0) {
            dateString = postProcForDate(type, dateSplit);
        }

        return dateString;
    }

    private String date_correction(String date) {
        // Four digits, a dot, one or two digits, a dot, one or two digits; find() takes the first
        // such run anywhere in the string.
        Pattern datePattern = Pattern.compile("[0-9]{4,4}[.][0-9]{1,2}[.][0-9]{1,2}");
        String newDateStr = date.replaceAll(" ", "");
        Matcher matcher = datePattern.matcher(newDateStr);

        if (matcher.find()) {
            return matcher.group();
        }
        return newDateStr;
    }

    /**
     * Builds year, month and day from the parts, normalising each to two digits where it can, then
     * completes the year and clamps month and day. type is only handed to the recursive call. Any
     * result that is not exactly eight characters becomes "".
     */
    private String postProcForDate(int type, String[] dateSplit) {
        String year = "";
        String month = "";
        String day = "";

        // A first part of at least four characters is taken as the year. A first part that is an
        // eight-digit run with nothing after it also supplies month and day further down.
        if (dateSplit[0].length() >= 4) {
            year = dateSplit[0];
            if (dateSplit.length > 1) {
                month = dateSplit[1];
                // One-character months are padded: "3" gives "03" and "0" gives "10". An empty
                // month gives "01".
                if (month.length() < 2) {
                    if (month.length() < 1) {
                        month = "01";
                    } else {
                        if (month.equals("0")) {
                            month = "1" + month;
                        } else {
                            month = "0" + month;
                        }
                    }
                } else if (month.length() == 2) {
                    // In two-character fields a '^' is read as a digit. Leading, it becomes 1
                    // before a trailing 0 ("^0" gives "10") and 0 otherwise ("^5" gives "05").
                    // Anywhere else in a month it becomes 0 ("1^" gives "10").
                    int capIndex = month.indexOf('^');
                    if (capIndex == 0) {
                        if (month.endsWith("0")) {
                            month = month.replace("^", "1");
                        } else {
                            month = month.replace("^", "0");
                        }
                    } else {
                        month = month.replace("^", "0");
                    }
                } else {
                    month = month.replaceAll("\\D", "");
                    if (month.length() > 2) {
                        month = month.substring(0, 2);
                    }
                }
                // Day padding mirrors the month rules, except that an empty day becomes "0", which
                // leaves the final string at seven characters, so it returns "".
                if (dateSplit.length > 2) {
                    day = dateSplit[2];
                    if (day.length() < 2) {
                        if (day.equals("0")) {
                            day = "1" + day;
                        } else {
                            day = "0" + day;
                        }
                    } else if (day.length() == 2) {
                        // Unlike the month, a non-leading '^' in the day depends on the first
                        // digit: "0^" gives "01" while "3^" gives "30".
                        int capIndex = day.indexOf('^');
                        if (capIndex == 0) {
                            if (day.endsWith("0")) {
                                day = day.replace("^", "1");
                            } else {
                                day = day.replace("^", "0");
                            }
                        } else {
                            if (day.startsWith("0")) {
                                day = day.replace("^", "1");
                            } else {
                                day = day.replace("^", "0");
                            }
                        }
                    } else {
                        day = day.replaceAll("\\D", "");
                        if (day.length() > 2) {
                            day = day.substring(0, 2);
                        }
                    }
                } else if (dateSplit.length == 2) {
                    // With only year and one more part, month and day share that part. Month takes
                    // its first two digits, and day is taken from its end here. For example
                    // "2019.0315" gives month "03" and day "15".
                    String[] daySplit = dateSplit[1].split("\\^");
                    // With no inner '^' the last two characters form the day. A lone digit above
                    // '3' is zero-padded ("5" gives "05"), any other lone digit gets a trailing
                    // zero ("2" gives "20"), and an empty part gives "01".
                    if (daySplit.length == 1) {
                        day = dateSplit[1].replace("^", "");
                        int length = day.length();
                        if (length > 2) {
                            day = day.substring(length - 2, length);
                        } else if (length < 2) {
                            if (length < 1) {
                                day = "01";
                            } else if (day.charAt(0) > '3') {
                                day = "0" + day;
                            } else {
                                day = day + "0";
                            }
                        }
                    } else if (daySplit.length > 1) {
                        // With a '^' separator the day comes from the last piece, keeping its last
                        // two digits; for example "03^15" gives day "15" and month "03".
                        day = daySplit[daySplit.length - 1];
                        day = day.replaceAll("\\D", "");
                        if (day.length() > 2) {
                            day = day.substring(day.length() - 2, day.length());
                        }
                    }
                }
            }
        } else if (dateSplit.length == 3) {

            // Three parts with a short year use the same month and day rules; the year is
            // completed below, for example "19.3.5" gives "20190305".
            year = dateSplit[0];
            month = dateSplit[1];
            if (month.length() < 2) {
                if (month.length() < 1) {
                    month = "01";
                } else {
                    if (month.equals("0")) {
                        month = "1" + month;
                    } else {
                        month = "0" + month;
                    }
                }
            } else if (month.length() == 2) {
                int capIndex = month.indexOf('^');
                if (capIndex == 0) {
                    if (month.endsWith("0")) {
                        month = month.replace("^", "1");
                    } else {
                        month = month.replace("^", "0");
                    }
                } else {
                    month = month.replace("^", "0");
                }
            } else {
                month = month.replaceAll("\\D", "");
                if (month.length() > 2) {
                    month = month.substring(0, 2);
                }
            }
            day = dateSplit[2];
            if (day.length() < 2) {
                if (day.equals("0")) {
                    day = "1" + day;
                } else {
                    day = "0" + day;
                }
            } else if (day.length() == 2) {
                int capIndex = day.indexOf('^');
                if (capIndex == 0) {
                    if (day.endsWith("0")) {
                        day = day.replace("^", "1");
                    } else {
                        day = day.replace("^", "0");
                    }
                } else {
                    if (day.startsWith("0")) {
                        day = day.replace("^", "1");
                    } else {
                        day = day.replace("^", "0");
                    }
                }
            } else {
                day = day.replaceAll("\\D", "");
                if (day.length() > 2) {
                    day = day.substring(0, 2);
                }
            }
        } else if (dateSplit.length > 1) {
            // Otherwise the first part is dropped and the rest reparsed. For example "12.20190315"
            // recurses on "20190315", whose eight digits then supply year, month and day.
            String[] newDate = new String[dateSplit.length - 1];
            int size = newDate.length;
            for (int i = 0; i < size; i++) {
                newDate[i] = dateSplit[i + 1];
            }
            return postProcForDate(type, newDate);
        }

        // Non-digits are stripped from the year before its length is used.
        year = year.replaceAll("\\D", "");
        // An eight-digit year also fills any empty month and day from positions 4 to 6 and 6 to 8
        // before being cut to four digits.
        if (year.length() == 8) {
            if (month.length() == 0) {
                month = year.substring(4, 6);
            }
            if (day.length() == 0) {
                day = year.substring(6, 8);
            }
        }

        if (year.length() > 4) {
            year = year.substring(0, 4);
        } else if (year.length() < 4) {
            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);

            // Short years are widened by their first digit: a leading 9 gets the 1900s ("98" gives
            // "1998", "987" gives "1987"), anything else the 2000s ("19" gives "2019", "019" gives
            // "2019").
            if (year.length() == 3) {
                if (year.startsWith("9")) {
                    year = "1" + year;
                } else {
                    year = "2" + year;
                }
            } else if (year.length() == 2) {
                if (year.startsWith("9")) {
                    year = "19" + year;
                } else {
                    year = "20" + year;
                }
            } else if (year.length() == 1) {
                // A single digit takes the first three digits of the current year and is capped at
                // the current year if that would be later.
                String tempYear = curYear + "";
                year = tempYear.substring(0, 3) + year;
                if (Integer.parseInt(year) > curYear) {
                    year = curYear + "";
                }
            }
        }

        // A two-digit month above 12 becomes "10"; "00" and shorter months are left as they are.
        month = month.replaceAll("\\D", "");
        if (month.length() == 2 && Integer.parseInt(month) > 12) {
            month = "10";
        }

        // A day above 31 is clamped to the length of its month, 31 or 30, with February also
        // getting 30. It becomes 30 when no month is known.
        day = day.replaceAll("\\D", "");
        if (day.length() == 2 && Integer.parseInt(day) > 31) {
            if (month.length() > 0) {
                int mon = Integer.parseInt(month);
                switch (mon) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        day = "31";
                        break;
                    default:
                        day = "30";
                        break;
                }
            } else {
                day = "30";
            }
        }

        // Parts are concatenated without separators; any length other than eight, such as a year
        // with no month or day, yields "".
        String date = year + month + day;
        if (date.length() != 8) {
            date = "";
        }

        return date;
    }

    /**
     * Dots are removed, only the last six characters are kept, and "20" is prefixed. For example
     * "25.01.09" gives "250109" and then "20250109". Input is not checked for digits, and an empty
     * string gives "20".
     */
    private String postProcForAptitudeDate(String aptitudeDate) {
        aptitudeDate = aptitudeDate.replaceAll("[.]", "");
        StringBuilder aptitudeDateBuilder = new StringBuilder(aptitudeDate);
        final int MAX_LENGTH = 6;
        if (aptitudeDateBuilder.length() > MAX_LENGTH) {
            aptitudeDateBuilder.delete(0, aptitudeDateBuilder.length() - MAX_LENGTH);
        }
        aptitudeDateBuilder.insert(0, "20");

        return aptitudeDateBuilder.toString();
    }

    /**
     * Each row holds the compact code, the hyphenated code, and the label stored in
     * RESIDENT_STATUS.
     */
    private static final String[][] LIST_RESIDENT_STATUS = {
            {"A1", "A-1", "외교(A-1)"},
            {"A2", "A-2", "공무(A-2)"},
            {"A3", "A-3", "협정(A-3)"},
            {"B1", "B-1", "사증면제(B-1)"},
            {"B2", "B-2", "관광통과(B-2)"},
            {"C1", "C-1", "일시취재(C-1)"},
            {"C3", "C-3", "단기방문(C-3)"},
            {"C4", "C-4", "단기취업(C-4)"},
            {"D1", "D-1", "문화예술(D-1)"},
            {"D2", "D-2", "유학(D-2)"},
            {"D3", "D-3", "기술연수(D-3)"},
            {"D4", "D-4", "일반연수(D-4)"},
            {"D5", "D-5", "취재(D-5)"},
            {"D6", "D-6", "종교(D-6)"},
            {"D7", "D-7", "주재(D-7)"},
            {"D8", "D-8", "기업투자(D-8)"},
            {"D9", "D-9", "무역경영(D-9)"},
            {"D10", "D-10", "구직(D-10)"},
            {"E1", "E-1", "교수(E-1)"},
            {"E2", "E-2", "회화지도(E-2)"},
            {"E3", "E-3", "연구(E-3)"},
            {"E4", "E-4", "기술지도(E-4)"},
            {"E5", "E-5", "전문직업(E-5)"},
            {"E6", "E-6", "예술흥행(E-6)"},
            {"E7", "E-7", "특정활동(E-7)"},
            {"E9", "E-9", "비전문취업(E-9)"},
            {"E10", "E-10", "선원취업(E-10)"},
            {"F1", "F-1", "방문동거(F-1)"},
            {"F2", "F-2", "거주(F-2)"},
            {"F3", "F-3", "동반(F-3)"},
            {"F4", "F-4", "재외동포(F-4)"},
            {"F5", "F-5", "영주(F-5)"},
            {"F6", "F-6", "결혼이민(F-6)"},
            {"G1", "G-1", "기타(G-1)"},
            {"H1", "H-1", "관광취업(H-1)"},
            {"H2", "H-2", "방문취업(H-2)"}
    };

    /**
     * Static, so it may run before getInstance. The library init is repeated here if it has not
     * succeeded. The UTF-8 ciphertext is Base64-encoded with Base64.DEFAULT, which wraps long
     * output with line breaks. A null cipher result gives "".
     */
    public static String encrypt(String data, byte[] agreementKey, byte[] agreementIv) {
        if (!mIsLibraryLoadSuccess) {
            mIsLibraryLoadSuccess = SelvyImageProcessing.init();
        }

        // The plain text is encoded as UTF-8 before encryption, so non-ASCII names round-trip
        // through decrypt.
        byte[] encrypt = CipherAES.encrypt(data.getBytes(Charset.forName("UTF-8")), agreementKey, agreementIv);
        if (encrypt == null) {
            return "";
        }
        return Base64.encodeToString(encrypt, Base64.DEFAULT);
    }

    /**
     * Reverses encrypt: Base64.DEFAULT, then UTF-8. A null cipher result gives "".
     */
    public static String decrypt(String data, byte[] agreementKey, byte[] agreementIv) {
        if (!mIsLibraryLoadSuccess) {
            mIsLibraryLoadSuccess = SelvyImageProcessing.init();
        }

        byte[] decrypt = CipherAES.decrypt(Base64.decode(data, Base64.DEFAULT), agreementKey, agreementIv);
        if (decrypt == null) {
            return "";
        }
        return new String(decrypt, Charset.forName("UTF-8"));
    }

    /**
     * Concatenates the parts in order with no separator; a null array gives "".
     * StringBuilder.append writes a null element as the text "null".
     */
    private String mergeStringArray(String[] textList) {
        String result = null;

        if (textList != null) {
            int length = textList.length;

            StringBuilder temp = new StringBuilder();

            for (int i = 0; i < length; i++) {
                temp.append(textList[i]);
            }

            result = temp.toString();
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    //=========================================================================
    // PUBLIC METHODS - License 관련 메소드
    //=========================================================================

    public static boolean isValidLicense(Context context) {
        // Static and callable before getInstance, so the library is loaded here if needed before
        // the native license check.
        if (!mIsLibraryLoadSuccess) {
            mIsLibraryLoadSuccess = SelvyImageProcessing.init();
        }
        // The license folder is chosen once and used for both the commercial and development
        // lookups.
        String licenseDir = checkLicenseDir(context);
        boolean haveCommercialLicense = haveCommercialLicense(context, licenseDir);

        // The commercial asset is copied when present, otherwise the development asset. Either way
        // the copy is written to the commercial file name, overwriting the previous one.
        if (haveCommercialLicense) {
            copyFiles(context, licenseDir + "/" + COMMERCIAL_LICENSE_FILENAME, COMMERCIAL_LICENSE_FILENAME, true);
        } else {
            copyFiles(context, licenseDir + "/" + DEVELOPMENT_LICENSE_FILENAME, COMMERCIAL_LICENSE_FILENAME, true);
        }

        boolean checkResult = false;
        File licenseFile = new File(context.getFilesDir(), COMMERCIAL_LICENSE_FILENAME);


        // A file that is missing after the copy leaves checkResult false without a native call.
        if (licenseFile != null && licenseFile.exists()) {
            String licenseFilePath = licenseFile.getAbsolutePath();
            if (licenseFilePath != null && !licenseFilePath.isEmpty()) {
                checkResult = nIsValidLicense(context, licenseFilePath);
            }
        }

        // If a commercial license was present but failed, the development asset is copied over it
        // and checked once more. If that asset cannot be opened, copyFiles leaves the commercial
        // copy, and the same file is checked again.
        if (!checkResult && haveCommercialLicense) {
            copyFiles(context, licenseDir + "/" + DEVELOPMENT_LICENSE_FILENAME, COMMERCIAL_LICENSE_FILENAME, true);

            if (licenseFile != null && licenseFile.exists()) {
                String licenseFilePath = licenseFile.getAbsolutePath();
                if (licenseFilePath != null && !licenseFilePath.isEmpty()) {
                    checkResult = nIsValidLicense(context, licenseFilePath);
                }
            }
        }

        return checkResult;
    }

    /**
     * Returns the placeholder date set below whenever the license file is missing or the native
     * date is absent, malformed or all zero. Callers must compare against that value to tell "no
     * date" from a real one.
     */
    public static Date getExpiredDate(Context context) {
        if (!mIsLibraryLoadSuccess) {
            mIsLibraryLoadSuccess = SelvyImageProcessing.init();
        }
        // Run for its side effect of rewriting the license file in the files directory; its
        // boolean result is ignored, so a date may come back for a license that failed validation.
        isValidLicense(context);

        // Calendar의 월은 0~11로 표현된다.
        final Calendar calendar = Calendar.getInstance();
        // Year 0, first month, day 1 at midnight serves as the placeholder. Fields not set here,
        // such as milliseconds, keep the values getInstance gave them.
        calendar.set(0, 0, 1, 0, 0, 0);

        File licenseFile = new File(context.getFilesDir(), COMMERCIAL_LICENSE_FILENAME);

        if (licenseFile != null && licenseFile.exists()) {
            String licenseFilePath = licenseFile.getAbsolutePath();

            if (licenseFilePath != null && !licenseFilePath.isEmpty()) {
                int[] time = nGetExpiredDate(context, licenseFilePath);

                // The native array must hold exactly {year, month, day} with month counted from 1,
                // hence the minus one below. For example {2030, 6, 1} becomes June 1 of 2030 at
                // midnight.
                if (time != null && time.length == 3 && !(time[0] == 0 && time[1] == 0 && time[2] == 0)) {
                    calendar.set(time[0], time[1] - 1, time[2], 0, 0, 0);
                    return calendar.getTime();
                }

            }
        }
        return calendar.getTime();
    }
}
