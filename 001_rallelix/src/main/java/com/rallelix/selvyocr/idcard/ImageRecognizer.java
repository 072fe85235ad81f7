/*
 * Runs ID-card recognition on a still bitmap or a camera preview frame and reports the outcome to
 * a listener. Each run initializes the shared recognizer singleton and locates the card. It then
 * builds a working image: a perspective-corrected image when a card-area array of the expected
 * size comes back, otherwise a resized copy of the input. From that image it reads the text
 * fields, field rectangles and validity flags, optionally blacks out number areas, and finalizes
 * the recognizer. The result is posted to a Handler, which checks the registration and license
 * numbers before calling onFinish or onError. Static helpers encrypt or decrypt strings, bytes and
 * a half-size JPEG when given a 32-byte key and a 16-byte IV.
 */
package com.rallelix.selvyocr.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rallelix.selvycipher.CipherAES;
import com.rallelix.selvyocr.idcard.recognizer.SelvyIDCardRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Per-run results live in instance fields that every recognition overwrites and that
 * resultHandling reads only when the posted message arrives, so an instance should carry one
 * recognition at a time.
 */
public class ImageRecognizer {

    /**
     * Document-type strings found in the TYPE field; resultHandling compares the type against
     * TYPE_DRIVER_LICENSE to also require a license-number area.
     */
    public static final String TYPE_DRIVER_LICENSE = "자동차운전면허증";
    public static final String TYPE_ID_CARD = "주민등록증";
    public static final String TYPE_OVERSEAS_ID_CARD = "주민등록증(재외국민)";
    public static final String TYPE_ALIEN_CARD = "외국인등록증";

    /** 성공 */
    public static final int ERROR_CODE_SUCCESS = 0;
    /** 실패 */
    public static final int ERROR_CODE_FAIL = 1;
    /** 이미지 파일을 찾지 못함 */
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    /** 라이선스 확인 실패 */
    public static final int ERROR_CODE_LICENSE_CHECK_FAILED = 3;
    /** 주민번호 인식 실패 */
    public static final int ERROR_CODE_REGISTRATION_NUMBER_FAIL = 4;
    /** 면허번호 인식 실패 */
    public static final int ERROR_CODE_LICENSE_NUMBER_FAIL = 5;

    /**
     * Passed unchanged to the recognizer's initialize on every run, including the batch test.
     */
    private static final int RECOGNIZER_OPTION = 3;

    /**
     * ERROR messages carry the error code in arg1, while both OK kinds end in resultHandling(-1).
     */
    private static final int MSG_RECOGNITION_ERROR = 1;
    private static final int MSG_RECOGNITION_OK = 2;
    private static final int MSG_RTR_RECOGNITION_OK = 3;

    /**
     * Ordinals index the list returned by getResult, so the constant order must match the field
     * order of that list; for example REGISTRATION_NUMBER.ordinal() is 2 and TYPE.ordinal() is 0.
     */
    public enum RECOG_FIELD_IDCARD {
        TYPE,                       // 구분
        NAME,                       // 성명
        REGISTRATION_NUMBER,        // 주민등록번호
        ISSUE_DATE,                 // 발급일자
        LICENSE_NUMBER,             // 운전면허번호
        ORGANIZATION,               // 발급기관
        NATION,                     // 국가/국적
        RESIDENT_STATUS,            // 거주/체류구분
        LICENSE_APTITUDE_DATE,      // 적성검사
        LICENSE_TYPE,               // 면허종별(운전면허증)
        ADDRESS,                    // 주소
        IDENTIFICATION_NUMBER       // 식별번호
    }

    private Context mContext;
    /**
     * Field strings from the last run, each element encrypted when a valid key and IV are set; the
     * batch test decrypts them element by element.
     */
    private ArrayList<String> mResultString = new ArrayList<>();
    private RecognitionListener mRecognitionListener;
    private Bitmap mInputImage;
    /**
     * Rectangles computed against mPersImage; null results are replaced with an empty Rect so the
     * isEmpty() checks in resultHandling see a missing area rather than null.
     */
    private Rect mPhotoRect = new Rect();
    private Rect mRRNRect = new Rect();
    private Rect mLicenseNumberRect = new Rect();
    private Rect mIssuedDateRect = new Rect();

    /**
     * Used only when both are non-null and sized 32 and 16 bytes; otherwise results stay in plain
     * text.
     */
    private byte[] mEncryptKey = null;

    private byte[] mEncryptIV = null;

    /**
     * Both validity flags are refreshed each run and handed to onFinish as isValidCard and
     * isValidRRN.
     */
    private boolean mIsValidCard = false;

    private boolean mIsValidRegistrationNumber = false;

    /**
     * Set through maskInputImage; when true, the working image is painted over in place before it
     * reaches the listener.
     */
    private boolean mUseMasking = false;

    /**
     * Working image passed to onFinish as photoImage: perspective-corrected when a card area was
     * found, otherwise a resized copy of the input.
     */
    private Bitmap mPersImage;

    /**
     * True when results refer to the untransformed input rather than a perspective-corrected card;
     * onFinish receives its negation as resultAfterTransform.
     */
    private boolean mIsInputImage = false;

    /**
     * Passed to initialize, so a change takes effect on the next run.
     */
    private boolean mUseRecognizeAddress = false;

    public ImageRecognizer(Context context) {
        this.mContext = context;
    }

    /**
     * The key and IV are kept as given; unsuitable lengths silently fall back to plain-text
     * results rather than failing.
     */
    public ImageRecognizer(Context context, byte[] encryptKey, byte[] encryptIV) {
        this(context);

        this.mEncryptKey = encryptKey;
        this.mEncryptIV = encryptIV;
    }

    /**
     * Each run already finalizes the singleton when it ends, so this mainly covers a recognizer
     * still initialized elsewhere.
     */
    public void release() {
        SelvyIDCardRecognizer.getInstance().finalize();
    }

    /**
     * Recognition runs synchronously on the calling thread; only the listener callback is deferred
     * through the handler.
     */
    public void startRecognition(Bitmap inputImage, RecognitionListener recognitionListener) {
        this.mInputImage = inputImage;
        this.mRecognitionListener = recognitionListener;

        // False selects the card-locating path (recognize2) instead of treating the bitmap as an
        // already-corrected card.
        boolean inputIsPers = false;

        int ret = recognizeImage(inputIsPers);

        // Success here only means initialize succeeded; missing numbers are still turned into
        // onError by resultHandling.
        if (ret == ERROR_CODE_SUCCESS) {
            mRecognizeHandler.sendEmptyMessage(MSG_RECOGNITION_OK);
        } else {
            Message message = new Message();
            message.what = MSG_RECOGNITION_ERROR;
            message.arg1 = ret;
            mRecognizeHandler.sendMessage(message);
        }
    }

    /**
     * Handles one preview frame; the frame is first cropped and converted into a bitmap before the
     * same field extraction as the still-image path.
     */
    public void startRTRRecognition(byte[] data, int width, int height, Rect previewViewRect, int cameraPosition, RecognitionListener recognitionListener) {
        this.mRecognitionListener = recognitionListener;


        // The preview rect serves both as the crop region and as the target width and height.
        this.mInputImage = ImageProcessor.preprocessingOnPreview(data
                , width, height, cameraPosition, previewViewRect, previewViewRect.width(), previewViewRect.height());

        int ret = recognizeImageRTR();

        // ERROR_CODE_FIND_FAIL means the frame was recognized without a card area, so it is
        // handled as success just like ERROR_CODE_SUCCESS.
        if (ret == ERROR_CODE_SUCCESS || ret == SelvyIDCardRecognizer.ERROR_CODE_FIND_FAIL) {
            mRecognizeHandler.sendEmptyMessage(MSG_RTR_RECOGNITION_OK);
        } else {
            Message message = new Message();
            message.what = MSG_RECOGNITION_ERROR;
            message.arg1 = ret;
            mRecognizeHandler.sendMessage(message);
        }
    }


    // -1 means the recognition finished; any other value is an error code
    private void resultHandling(int ret) {
        if (ret == -1) {
            if (mRecognitionListener != null) {
                // An empty list, a registration number shorter than six characters, or no
                // registration-number area all report ERROR_CODE_REGISTRATION_NUMBER_FAIL before
                // the type is examined.
                if (isErrorResultString(mResultString) || mRRNRect.isEmpty()) {
                    mRecognitionListener.onError(ERROR_CODE_REGISTRATION_NUMBER_FAIL);
                } else {
                    String type = null;

                    // The type must be in plain text to compare with TYPE_DRIVER_LICENSE, so it is
                    // decrypted under the same key and IV conditions used when the results were
                    // fetched.
                    if (mEncryptKey != null
                            && mEncryptIV != null
                            && mEncryptKey.length == 32
                            && mEncryptIV.length == 16) {
                        type = SelvyIDCardRecognizer.decrypt(mResultString.get(RECOG_FIELD_IDCARD.TYPE.ordinal()), mEncryptKey, mEncryptIV);
                    } else {
                        type = mResultString.get(RECOG_FIELD_IDCARD.TYPE.ordinal());
                    }
                    // A driver license without a license-number area fails with
                    // ERROR_CODE_LICENSE_NUMBER_FAIL; other types need no license area.
                    if (type.equals(TYPE_DRIVER_LICENSE) && mLicenseNumberRect.isEmpty()) {
                        mRecognitionListener.onError(ERROR_CODE_LICENSE_NUMBER_FAIL);
                    } else {
                        // The listener receives the result list as stored, so the strings are
                        // still encrypted when a valid key and IV were used.
                        mRecognitionListener.onFinish(mResultString,
                                mRRNRect,
                                mLicenseNumberRect,
                                mPhotoRect,
                                mPersImage,
                                mIsValidCard,
                                mIsValidRegistrationNumber,
                                !mIsInputImage
                        );
                    }
                }
            }
        } else if (mRecognitionListener != null) {
            mRecognitionListener.onError(ret);
        }
    }


    private boolean isErrorResultString(ArrayList<String> resultString) {


        if (resultString.isEmpty()) {
            return true;
        }

        // Encrypted results are decrypted first, so the length is that of the number itself.
        if (decrypt(resultString.get(RECOG_FIELD_IDCARD.REGISTRATION_NUMBER.ordinal()), mEncryptKey, mEncryptIV).length() < 6) {
            return true;
        } else {
            return false;
        }
    }


    private int recognizeImage(boolean inputIsPers) {
        // Returns the initialize result, 0 on success; a null or recycled input image skips
        // recognition and returns ERROR_CODE_FAIL.
        int ret = ERROR_CODE_FAIL;

        if (mInputImage != null && !mInputImage.isRecycled()) {
            ret = SelvyIDCardRecognizer.getInstance().initialize(mContext, RECOGNIZER_OPTION, mUseRecognizeAddress);

            if (ret != ERROR_CODE_SUCCESS) {
                return ret;
            }

            // Treats the bitmap as an already-corrected card: recognize runs on it directly and
            // only a resized copy is kept.
            if (inputIsPers) {
                mIsInputImage = true;
                SelvyIDCardRecognizer.getInstance().recognize(mInputImage);

                mPersImage = ImageProcessor.getResizeImage(mInputImage, false);
            } else {
                // recognize2 returns the card-area coordinates; a null array or one of the wrong
                // length means no card area, so the whole input is used.
                int[] result = SelvyIDCardRecognizer.getInstance().recognize2(mInputImage);
                if (result == null || result.length != ImageProcessor.SIZE_ID_CARD_AREA_ARRAY) {
                    mIsInputImage = true;
                } else {
                    mIsInputImage = false;
                }

                if (mIsInputImage) {
                    mPersImage = ImageProcessor.getResizeImage(mInputImage, false);
                } else {
                    mPersImage = ImageProcessor.getPerspectiveImage(mInputImage, result, false);
                }
            }


            // The results must be fetched before finalize at the end, and they must use the same
            // key test that resultHandling and isErrorResultString rely on.
            if (mEncryptKey != null
                    && mEncryptIV != null
                    && mEncryptKey.length == 32
                    && mEncryptIV.length == 16) {
                mResultString = SelvyIDCardRecognizer.getInstance().getResult(mEncryptKey, mEncryptIV);
            } else {
                mResultString = SelvyIDCardRecognizer.getInstance().getResult();
            }

            // Every rectangle is computed against mPersImage, so they line up with the image
            // handed to onFinish.
            mRRNRect = SelvyIDCardRecognizer.getInstance().getRRNRect(mPersImage, mIsInputImage, 7, 7);
            if (mRRNRect == null) {
                mRRNRect = new Rect(0, 0, 0, 0);
            }

            mLicenseNumberRect = SelvyIDCardRecognizer.getInstance().getLicenseNumberRect(mPersImage, mIsInputImage);
            if (mLicenseNumberRect == null) {
                mLicenseNumberRect = new Rect(0, 0, 0, 0);
            }

            mPhotoRect = SelvyIDCardRecognizer.getInstance().getPhotoRect(mPersImage.getWidth(), mPersImage.getHeight(), mIsInputImage);
            if (mPhotoRect == null) {
                mPhotoRect = new Rect(0, 0, 0, 0);
            }

            mIssuedDateRect = SelvyIDCardRecognizer.getInstance().getIssuedDateRect(mPersImage.getWidth(), mPersImage.getHeight(), mIsInputImage);
            if (mIssuedDateRect == null) {
                mIssuedDateRect = new Rect(0, 0, 0, 0);
            }

            // The validity check reads the original input when no correction happened, otherwise
            // the corrected card.
            if (mIsInputImage) {
                mIsValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(mInputImage, mIsInputImage);
            } else {
                mIsValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(mPersImage, mIsInputImage);
            }

            mIsValidRegistrationNumber = SelvyIDCardRecognizer.getInstance().isValidRegistrationNumber();

            // Masking comes after the validity check so that check still sees the unmasked pixels;
            // it draws into mPersImage in place.
            if (mUseMasking) {
                imageMasking(mPersImage, mRRNRect, mLicenseNumberRect, mIssuedDateRect);
            }

            // Each run pairs one initialize with one finalize; an early return after a failed
            // initialize skips the finalize.
            SelvyIDCardRecognizer.getInstance().finalize();

        }
        return ret;
    }

    /**
     * Unlike recognizeImage, this returns recognize2's own code, so startRTRRecognition can treat
     * ERROR_CODE_FIND_FAIL as success.
     */
    private int recognizeImageRTR() {
        int ret = ERROR_CODE_FAIL;

        if (mInputImage != null && !mInputImage.isRecycled()) {
            ret = SelvyIDCardRecognizer.getInstance().initialize(mContext, RECOGNIZER_OPTION, mUseRecognizeAddress);

            if (ret != ERROR_CODE_SUCCESS) {
                return ret;
            }

            // recognize2 fills this caller-supplied array with the card area and returns a status
            // code.
            int[] result = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];
            ret = SelvyIDCardRecognizer.getInstance().recognize2(mInputImage, result);

            // On any other code the fields keep values from an earlier run, but the error path
            // never delivers them.
            if (ret == ERROR_CODE_SUCCESS || ret == SelvyIDCardRecognizer.ERROR_CODE_FIND_FAIL) {

                // Recognized without a card area, so the whole input image is used
                if (ret == SelvyIDCardRecognizer.ERROR_CODE_FIND_FAIL) {
                    mIsInputImage = true;
                } else {
                    mIsInputImage = false;
                }

                if (mIsInputImage) {
                    mPersImage = ImageProcessor.getResizeImage(mInputImage, false);
                } else {
                    mPersImage = ImageProcessor.getPerspectiveImage(mInputImage, result, false);
                }


                if (mEncryptKey != null
                        && mEncryptIV != null
                        && mEncryptKey.length == 32
                        && mEncryptIV.length == 16) {
                    mResultString = SelvyIDCardRecognizer.getInstance().getResult(mEncryptKey, mEncryptIV);
                } else {
                    mResultString = SelvyIDCardRecognizer.getInstance().getResult();
                }

                mRRNRect = SelvyIDCardRecognizer.getInstance().getRRNRect(mPersImage, mIsInputImage, 7, 7);
                if (mRRNRect == null) {
                    mRRNRect = new Rect(0, 0, 0, 0);
                }

                mLicenseNumberRect = SelvyIDCardRecognizer.getInstance().getLicenseNumberRect(mPersImage, mIsInputImage);
                if (mLicenseNumberRect == null) {
                    mLicenseNumberRect = new Rect(0, 0, 0, 0);
                }

                mPhotoRect = SelvyIDCardRecognizer.getInstance().getPhotoRect(mPersImage.getWidth(), mPersImage.getHeight(), mIsInputImage);
                if (mPhotoRect == null) {
                    mPhotoRect = new Rect(0, 0, 0, 0);
                }

                mIssuedDateRect = SelvyIDCardRecognizer.getInstance().getIssuedDateRect(mPersImage.getWidth(), mPersImage.getHeight(), mIsInputImage);
                if (mIssuedDateRect == null) {
                    mIssuedDateRect = new Rect(0, 0, 0, 0);
                }

                if (mIsInputImage) {
                    mIsValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(mInputImage, mIsInputImage);
                } else {
                    mIsValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(mPersImage, mIsInputImage);
                }

                mIsValidRegistrationNumber = SelvyIDCardRecognizer.getInstance().isValidRegistrationNumber();

                if (mUseMasking) {
                    imageMasking(mPersImage, mRRNRect, mLicenseNumberRect, mIssuedDateRect);
                }

            }
            // Finalize runs here whether or not recognize2 succeeded, as long as initialize did.
            SelvyIDCardRecognizer.getInstance().finalize();
        }
        return ret;
    }

    /**
     * Offline timing run: for each directory under external storage it decodes every file,
     * recognizes it, and logs and appends the fields and time per file to a timestamped result
     * file.
     */
    private void recognizeImageBatchTest() {

        String[] dirNames = {"idcard_batch/Galaxy S7",
                "idcard_batch/Galaxy S20", "idcard_batch/Galaxy Tab A",
                "idcard_batch/iPhone 6S Plus",
                "idcard_batch/iPhone XS Max",

        };

        String path = null;

        boolean inputIsPers = false;

        boolean useRecognizeAddress = true;

        for (String dirName : dirNames) {

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            File resultFile = new File("sdcard/" + dirName + "_result_" + timestamp.toString() + ".txt");
            FileWriter fileWrite = null;

            // Each name is resolved against the external storage directory, while the result file
            // uses a relative "sdcard/" path.
            File dir = new File(Environment.getExternalStorageDirectory(), dirName);
            String[] fileNames = dir.list();

            long totalTime = 0;

            Log.i("test_hr", "dir : " + dirName);
            Log.i("test_hr", "file size : " + fileNames.length);

            if (fileNames != null) {

                int count = 0;
                for (String fileName : fileNames) {
                    // count is incremented before the decode check, so the average below divides
                    // by every listed name, including files that failed to decode or initialize.
                    count++;
                    path = dir.getAbsolutePath() + "/" + fileName;
                    Bitmap bmp = BitmapFactory.decodeFile(path);

                    if (bmp == null || bmp.isRecycled()) {
                        continue;
                    }

                    // The measured time covers initialize, locating the card and fetching results,
                    // but not the validity check or the file write.
                    long startTime = System.currentTimeMillis();

                    int ret = SelvyIDCardRecognizer.getInstance().initialize(mContext, RECOGNIZER_OPTION, useRecognizeAddress);

                    if (ret != ERROR_CODE_SUCCESS) {
                        Log.i("test_hr", "Fail initialize.....................");
                        continue;
                    }

                    boolean isInputImage = inputIsPers;
                    Bitmap persBmp = null;

                    if (inputIsPers) {
                        isInputImage = true;
                        SelvyIDCardRecognizer.getInstance().recognize(bmp);
                    } else {
                        int[] result2 = SelvyIDCardRecognizer.getInstance().recognize2(bmp);

                        if (result2 == null || result2.length != ImageProcessor.SIZE_ID_CARD_AREA_ARRAY) {
                            isInputImage = true;
                        } else {
                            isInputImage = false;
                        }

                        if (!isInputImage) {
                            persBmp = ImageProcessor.getPerspectiveImage(bmp, result2, false);
                        }
                    }


                    ArrayList<String> resultString = null;
                    ArrayList<String> decryptedResultText = null;
                    if (mEncryptKey != null
                            && mEncryptIV != null
                            && mEncryptKey.length == 32
                            && mEncryptIV.length == 16) {
                        resultString = SelvyIDCardRecognizer.getInstance().getResult(mEncryptKey, mEncryptIV);
                        // A shallow copy keeps resultString as returned while the copy's elements
                        // are replaced by their decrypted values for logging.
                        decryptedResultText = (ArrayList<String>) resultString.clone();
                        for (int i = 0; i < decryptedResultText.size(); i++) {
                            decryptedResultText.set(i, ImageRecognizer.decrypt(decryptedResultText.get(i), mEncryptKey, mEncryptIV));
                        }
                    } else {
                        resultString = SelvyIDCardRecognizer.getInstance().getResult();
                        decryptedResultText = (ArrayList<String>) resultString.clone();
                    }

                    Log.i("test_hr", String.format("index : %d, resultString : %s", count, Arrays.toString(decryptedResultText.toArray())));

                    long endTime = System.currentTimeMillis();

                    long runTime = (endTime - startTime);

                    totalTime += runTime;

                    Log.i("test_hr", "runTime : " + runTime + "ms");

                    boolean isValidCard = false;

                    if (isInputImage) {
                        isValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(bmp, isInputImage);
                    } else {
                        isValidCard = SelvyIDCardRecognizer.getInstance().isValidCard(persBmp, isInputImage);
                        // Only the corrected bitmap is recycled here; the decoded input is
                        // recycled after the file write.
                        persBmp.recycle();
                    }

                    Log.i("test_hr", "isValidCard : " + isValidCard);


                    try {
                        // Opened in append mode, so each image adds one line to the same result
                        // file.
                        fileWrite = new FileWriter(resultFile, true);
                        fileWrite.write(fileName + "   ");
                        fileWrite.write(Arrays.toString(decryptedResultText.toArray()) + "   ");
                        fileWrite.write(runTime + "ms\n");
                        fileWrite.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("test_hr", "errrrr : " + e.getMessage());
                    }

                    bmp.recycle();
                    SelvyIDCardRecognizer.getInstance().finalize();
                }

                Log.i("test_hr", "TotalTime : " + totalTime + "ms");
                // Skips the average when the directory listed no files, avoiding division by zero.
                if (count != 0) {
                    Log.i("test_hr", "Aver Time : " + (totalTime / count) + "ms");
                }
            }
        }
    }

    /**
     * A Handler built with no Looper binds to the thread that constructs this object, so listener
     * callbacks run there after the start method returns.
     */
    private Handler mRecognizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int code = -1;
            switch (msg.what) {
                case MSG_RTR_RECOGNITION_OK:
                    resultHandling(code);
                    return;
                // No break here: after logging, control falls into the OK case, and resultHandling
                // receives the error code and calls onError.
                case MSG_RECOGNITION_ERROR:
                    code = msg.arg1;
                    if (code == ERROR_CODE_LICENSE_CHECK_FAILED) {
                        Log.d("RALLELIX", "IDCardRecognizer License expired.");
                        Toast.makeText(mContext, "IDCardRecognizer License expired.", Toast.LENGTH_LONG).show();
                    } else {
                        Log.d("RALLELIX", "Recognition error : " + code);
                    }

                // Reached directly, code is still -1, which resultHandling treats as a finished
                // recognition.
                case MSG_RECOGNITION_OK:
                    resultHandling(code);
                    return;
                default:
                    return;
            }
        }
    };


    /**
     * Paints solid black rectangles into the bitmap itself, so the caller's image loses those
     * pixels; null rectangles are skipped.
     */
    private void imageMasking(Bitmap bitmap, Rect rrnRect, Rect licenseNumberRect, Rect issuedDateRect) {
        if (bitmap == null || bitmap.isRecycled())
            return;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        if (rrnRect != null) {
            canvas.drawRect(rrnRect, paint);
        }


        if (licenseNumberRect != null) {
            canvas.drawRect(licenseNumberRect, paint);
        }
    }

    public void maskInputImage(boolean use) {
        this.mUseMasking = use;
    }

    public void recognizeAddress(boolean use) {
        this.mUseRecognizeAddress = use;
    }

    /**
     * Returns the value unchanged when it is null or empty, or when the key is not 32 bytes or the
     * IV not 16, so callers may pass any key without checking first.
     */
    public static String encrypt(String value, byte[] key, byte[] iv) {
        if (value == null
                || key == null
                || iv == null) {
            return value;
        }
        if (value.length() == 0
                || key.length != 32
                || iv.length != 16) {
            return value;
        }
        return SelvyIDCardRecognizer.encrypt(value, key, iv);
    }

    /**
     * Uses the same pass-through rules as encrypt, which lets plain-text results flow through
     * callers such as isErrorResultString.
     */
    public static String decrypt(String value, byte[] key, byte[] iv) {
        if (value == null
                || key == null
                || iv == null) {
            return value;
        }

        if (value.length() == 0
                || key.length != 32
                || iv.length != 16) {
            return value;
        }
        return SelvyIDCardRecognizer.decrypt(value, key, iv);
    }

    /**
     * Byte-array version using CipherAES; the same null, empty and size checks return the input
     * array itself.
     */
    public static byte[] encrypt(byte[] value, byte[] key, byte[] iv) {
        if (value == null
                || key == null
                || iv == null) {
            return value;
        }
        if (value.length == 0
                || key.length != 32
                || iv.length != 16) {
            return value;
        }
        return CipherAES.encrypt(value, key, iv);
    }

    /**
     * Mirrors the byte encrypt; invalid inputs come back untouched rather than raising an error.
     */
    public static byte[] decrypt(byte[] value, byte[] key, byte[] iv) {
        if (value == null
                || key == null
                || iv == null) {
            return value;
        }
        if (value.length == 0
                || key.length != 32
                || iv.length != 16) {
            return value;
        }
        return CipherAES.decrypt(value, key, iv);
    }

    /**
     * Returns null for a null or recycled photo or on any exception; otherwise a half-size JPEG,
     * encrypted only when the key and IV have valid sizes.
     */
    public static byte[] getEncryptedImage(Bitmap photoImage, byte[] key, byte[] iv) {
        byte[] image = null;
        byte[] jpegImage = null;

        if (photoImage == null || photoImage.isRecycled()) {
            return image;
        }

        try {
            // Integer halving, e.g. 801x505 becomes 400x252; a 1-pixel side becomes 0, which
            // createScaledBitmap rejects, and the catch below returns null.
            Bitmap photoImageResized = Bitmap.createScaledBitmap(photoImage, photoImage.getWidth() / 2, photoImage.getHeight() / 2, false);

            if (photoImageResized == null || photoImageResized.isRecycled()) {
                return null;
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // JPEG at quality 80 trades size for detail before encryption.
            photoImageResized.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            jpegImage = outStream.toByteArray();
            try {
                if (key != null && iv != null
                        && key.length == 32
                        && iv.length == 16) {
                    image = CipherAES.encrypt(jpegImage, key, iv);
                } else {
                    image = jpegImage;
                }
            } catch (Exception e) {
                image = null;
            }
            photoImageResized.recycle();
        } catch (Exception e) {
            image = null;
        }

        return image;
    }

    /**
     * Results are delivered through exactly one of these callbacks per started recognition, called
     * on the handler's thread.
     */
    public interface RecognitionListener {
        void onFinish(ArrayList<String> resultString, Rect rrnRect, Rect licenseNumberRect, Rect photoRect, Bitmap photoImage, boolean isValidCard, boolean isValidRRN, boolean resultAfterTransform);

        void onError(int errorCode);
    }
}
