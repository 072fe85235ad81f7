package com.rallelix.selvyocr.creditcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.rallelix.selvyocr.creditcard.recognizer.SelvyCreditCardRecognizer;

public class ImageRecognizer {

    public class Result {
        private final static int CODE_SUCCESS       =  0;
        private final static int CODE_FAILURE       = -1;
        private final static int CODE_CANCELLED     = -2;
        private final static int CODE_UNAVAILABLE   = -3;

        /**
         * 카드번호
         */
        public String cardNumber;
        /**
         * 사용가능월(MM)
         */
        public String validMonth;
        /**
         * 사용가능년도(YY)
         */
        public String validYear;
        /**
         * 사용가능여부
         */
        public boolean isValidCardNumber;
        /**
         * 인식후 이미지(카드영역 보정완료한 이미지)
         */
        public Bitmap image;
        /**
         * 인식경과시간(ms)
         */
        private long elapsedMillis;
        /**
         * 인식상태
         */
        @SuppressWarnings("unused")
        private int status;
    }

    /**
     * 파일이 존재하지 않는 상태
     */
    public final static int ERROR_CODE_FILE_NOT_FOUND               = 2;
    /**
     * 라이센스 인증 실패 상태
     */
    public final static int ERROR_CODE_LICENSE_CHECK_FAILED         = 3;
    /**
     * 인식 이미지가 흐린 상태
     */
    public final static int ERROR_CODE_IMAGE_BLUR                   = 4;

    private final static int ERROR_CODE_NONE                        = 0;
    private final static int ERROR_CODE_RECOGNITION_FAILED          = 1;

    private final static int STATE_READY                    = 1;
    /**
     * These equal the recognizer's file-not-found (2) and license (3) init codes. The init result
     * held in state can therefore be compared directly and forwarded unchanged as onError's
     * argument.
     */
    private final static int STATE_FILE_NOT_FOUND           = ERROR_CODE_FILE_NOT_FOUND;
    private final static int STATE_LICENSE_FAILED           = ERROR_CODE_LICENSE_CHECK_FAILED;
    private final static String FORMAT_MM_YY                = "MM/YY";
    private final static String FORMAT_YYYY_MM              = "YYYY/MM";
    private final static String FORMAT_YYYY_MM_DD           = "YYYY/MM/DD";
    private final static String FORMAT_MM_YYYY              = "MM/YYYY";

    // 인식완료 메시지
    private final static int MSG_RECOGNITION_FINISHED       = 2;

    private Context context;
    private int state = STATE_READY;
    private Result result;
    private SelvyCreditCardRecognizer recognizer;
    private byte[] aesKey = null;           // 32바이트(AES256)의 비밀키
    private byte[] aesIv = null;            // 16바이트의 IV(Initial Vector).

    public interface RecognitionListener {
        void onFinish(Result result);
        void onError(int errorCode);
    }

    /**
     * initialize checks the license and copies ROM assets synchronously, so construction does file
     * I/O. Its failure code is kept in state and reported on each start call instead of being
     * thrown.
     */
    public ImageRecognizer(Context context) {
        this.context = context;
        this.recognizer = SelvyCreditCardRecognizer.getInstance();
        this.state = this.recognizer.initialize(this.context);
    }
	/**
	 * @param context
     * @param aesKey 결과의 카드번호를 암호화하는 byte 배열의 AES키 (32 바이트)
     * @param aesIv  결과의 카드번호를 암호화하는 byte 배열의 AES IV정보 (16 바이트)
	 */
	public ImageRecognizer(Context context, byte[] aesKey, byte[] aesIv) {
		this(context);
		this.aesKey = aesKey;
		this.aesIv = aesIv;
	}

    /**
     * Finalizes the single shared native recognizer, which affects every ImageRecognizer instance.
     */
    public void release() {
        this.recognizer.finalize();
    }

    /**
     * 신용카드 번호를 인식하다.
     * @param data RGB형식 비트맵 데이터
     * @param width 비트맵 데이터 넓이
     * @param height 비트맵 데이터 높이
     * @param listener 인식결과를 통보하는 호출기능체
     */
    public void startRecognition(int[] data, int width, int height, float blurThreshold, RecognitionListener listener) {
        // The result field is replaced on every call. Each message carries the listener (and,
        // when finished, the result) of the call that sent it, so a message still queued from an
        // earlier call reaches that call's listener.
        if (state == STATE_FILE_NOT_FOUND || state == STATE_LICENSE_FAILED) {
            Message msg = new Message();
            msg.what = ERROR_CODE_RECOGNITION_FAILED;
            msg.arg1 = state;
            msg.obj = listener;
            messageHandler.sendMessage(msg);
            return;
        }
        this.result = new Result();
        if (data != null) {
			// IMAGE BLUR체크
			float blurValue = recognizer.nGetBlurValue(data, width, height);
			// A blur value at or above the threshold, or NaN, is reported as
			// onError(ERROR_CODE_IMAGE_BLUR). Only strictly lower values go on to recognition.
			if (!(blurValue < blurThreshold)) {
				Message msg = new Message();
				msg.what = ERROR_CODE_RECOGNITION_FAILED;
				msg.arg1 = ERROR_CODE_IMAGE_BLUR;
				msg.obj = listener;
				messageHandler.sendMessage(msg);
				return;
			}
			// 신용카드 번호인식
            String[] results = new String[4];
            // The elapsed time covers recognition, encryption, date splitting and the bitmap copy.
            // It excludes the blur check.
            long startTime = System.currentTimeMillis();
            if (recognizer.recognize(data, width, height, results)) {
            	// 암호화할 키, iv가 있을 경우 암호화해서 결과 전달
            	if (this.aesKey != null && this.aesIv != null && this.aesKey.length == 32 && this.aesIv.length == 16) {
            		result.cardNumber = recognizer.encrypt(results[0], this.aesKey, this.aesIv);
            	} else {
            		result.cardNumber = results[0];
            	}
				// A missing date or format, or a date shorter than its format name, makes both month
				// and year empty strings. For "MM/YYYY" (7 characters) the month is characters
				// 0-1 and the year is characters 3-6.
				if (results[1] == null || results[3] == null || results[1].length() < results[3].length()) {
					result.validMonth = "";
					result.validYear = "";
				} else {
					// An unrecognised format leaves validMonth and validYear null in this method.
					// The preview method sets them to "" instead.
					switch(results[3]) {
						case FORMAT_MM_YY :
							result.validMonth = results[1].substring(0, 2);
							result.validYear = results[1].substring(3, 5);
							break;
						case FORMAT_YYYY_MM :
						// YYYY/MM/DD shares the YYYY/MM offsets, so the day part is dropped.
						case FORMAT_YYYY_MM_DD :
							result.validMonth = results[1].substring(5, 7);
							result.validYear = results[1].substring(0, 4);
							break;
						case FORMAT_MM_YYYY :
							result.validMonth = results[1].substring(0, 2);
							result.validYear = results[1].substring(3, 7);
							break;
						default :
							break;
					}
				}
                // Only the exact string "valid" gives true.
                result.isValidCardNumber = results[2].equals("valid");

                // The input pixels are copied into a new ARGB_8888 bitmap with stride width. data
                // must hold at least width * height values.
                Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                card.setPixels(data, 0, width, 0, 0, width, height);
                result.image = card;
                result.elapsedMillis = System.currentTimeMillis() - startTime;
                result.status = Result.CODE_SUCCESS;

                messageHandler.obtainMessage(MSG_RECOGNITION_FINISHED, Pair.create(listener, result)).sendToTarget();
            } else {
                Message msg = new Message();
                msg.what = ERROR_CODE_RECOGNITION_FAILED;
                msg.arg1 = ERROR_CODE_RECOGNITION_FAILED;
                msg.obj = listener;
                messageHandler.sendMessage(msg);
            }
        } else {
            // Null data is reported as the generic failure, onError(1).
            Message msg = new Message();
            msg.what = ERROR_CODE_RECOGNITION_FAILED;
            msg.arg1 = ERROR_CODE_RECOGNITION_FAILED;
            msg.obj = listener;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 카메라 PREVIEW로부터 받은 이미지를 기초로 신용카드 번호를 인식
     * @param data 카메라 PREVIEW로부터 넘어온 데이터
     * @param width Preview의 너비
     * @param height Preview의 높이
     * @param rect 카드인식보호틀영역
     * @param imageFormat 카메라 PREVIEW 프레임 포맷 ImageFormat.NV21,...
     * @param blurThreshold 블러인식 문턱값
     * @param listener 인식결과통보 CALLBACK
     */
    public void startRecognitionPreview(byte[] data, int width, int height, Rect rect, int imageFormat, float blurThreshold, RecognitionListener listener) {
        if (state == STATE_FILE_NOT_FOUND || state == STATE_LICENSE_FAILED) {
        	Message msg = new Message();
			msg.what = ERROR_CODE_RECOGNITION_FAILED;
			msg.arg1 = state;
			msg.obj = listener;
            messageHandler.sendMessage(msg);
            return;
        }
        result = new Result();
        if (data != null) {
            // The end coordinates are inclusive. For example, left 10 with width 100 gives endX
            // 109. rect is read only when data is non-null, and it must lie inside the preview
            // frame.
            int startX = rect.left;
            int startY = rect.top;
            int cardWidth = rect.width();
            int cardHeight = rect.height();
            int endX = startX + cardWidth - 1;
            int endY = startY + cardHeight - 1;
			// Blur check, recognition and result.image all use this cropped RGB buffer, not the
			// full preview.
			int[] cardData = new int[cardWidth * cardHeight];
            convertPreview(data, width, height, imageFormat, startX, startY, endX, endY, cardData);

            // IMAGE BLUR체크
            float blurValue = recognizer.nGetBlurValue(cardData, cardWidth, cardHeight);
            if  (!(blurValue < blurThreshold)) {
                Message msg = new Message();
                msg.what = ERROR_CODE_RECOGNITION_FAILED;
                msg.arg1 = ERROR_CODE_IMAGE_BLUR;
                msg.obj = listener;
                messageHandler.sendMessage(msg);
                return;

            }

            // 신용카드 번호인식
            String[] results = new String[4];
            long startTime = System.currentTimeMillis();
            if (recognizer.recognize(cardData, cardWidth, cardHeight, results)) {
            	// 암호화할 키, iv가 있을 경우 암호화해서 결과 전달
            	if (this.aesKey != null && this.aesIv != null && this.aesKey.length == 32 && this.aesIv.length == 16) {
            		result.cardNumber = recognizer.encrypt(results[0], this.aesKey, this.aesIv);
            	} else {
            		result.cardNumber = results[0];
            	}
                // 유효기간 형식에 따라 월/년을 분리
                if(results[1] == null || results[3] == null || results[1].length() < results[3].length()) {
                    result.validMonth = "";
                    result.validYear = "";
                } else {
                    switch(results[3]) {
                        case FORMAT_MM_YY :
                            result.validMonth = results[1].substring(0, 2);
                            result.validYear = results[1].substring(3, 5);
                            break;
                        case FORMAT_YYYY_MM :
                        case FORMAT_YYYY_MM_DD :
                            result.validMonth = results[1].substring(5, 7);
                            result.validYear = results[1].substring(0, 4);
                            break;
                        case FORMAT_MM_YYYY :
                            result.validMonth = results[1].substring(0, 2);
                            result.validYear = results[1].substring(3, 7);
                            break;
                        default :
                            result.validMonth = "";
                            result.validYear = "";
                            break;
                    }
                }
                result.isValidCardNumber = results[2].equals("valid");
                Bitmap card = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
                card.setPixels(cardData, 0, cardWidth, 0, 0, cardWidth, cardHeight);
                result.image = card;
                result.elapsedMillis = System.currentTimeMillis() - startTime;
                result.status = Result.CODE_SUCCESS;

				messageHandler.obtainMessage(MSG_RECOGNITION_FINISHED, Pair.create(listener, result)).sendToTarget();
            } else {
				Message msg = new Message();
				msg.what = ERROR_CODE_RECOGNITION_FAILED;
				msg.arg1 = ERROR_CODE_RECOGNITION_FAILED;
				msg.obj = listener;
                messageHandler.sendMessage(msg);
            }
        } else {
			Message msg = new Message();
			msg.what = ERROR_CODE_RECOGNITION_FAILED;
			msg.arg1 = ERROR_CODE_RECOGNITION_FAILED;
			msg.obj = listener;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Returns 1.0 for null data or non-positive sizes. It works on raw preview bytes, not RGB.
     */
    public float getBlurValue(byte[] data, int width, int height) {
        if (data == null || width <=0 || height <= 0)
            return 1.0f;

        return recognizer.nGetBlurValue2(data, width, height);
    }

    /**
     * 신용카드 번호를 복호화
     * @param cardNumberCipher 암호화된 신용카드번호
     * @param aesKey 32 바이트 길이의 비밀키
     * @param aesIV 16 바이트 길이의 IV정보
     * @return 평문으로 된 신용카드 번호
     */
	@SuppressWarnings("unused")
    public static String decrypt(String cardNumberCipher, byte[] aesKey, byte[] aesIV) {
		if (cardNumberCipher == null || aesKey == null || aesIV == null) {
			return cardNumberCipher;
        } else {
			if (cardNumberCipher.length() == 0 || aesKey.length != 32 || aesIV.length != 16) {
				return cardNumberCipher;
			}
    	}
		return SelvyCreditCardRecognizer.decrypt(cardNumberCipher, aesKey, aesIV);
	}

    private void convertPreview(byte[] data, int width, int height, int imageFormat,
                                int startX, int startY, int endX, int endY, int[] cardData){
        recognizer.nCvtPreview2RGB(data, width, height, imageFormat, startX, startY, endX, endY, cardData);
    }

    @SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 2 goes to onFinish(result). what 1 goes to onError with arg1 set to 1, 2, 3 or
            // 4. Both go to the listener of the call that sent the message.
            switch (msg.what) {
                case MSG_RECOGNITION_FINISHED :
                	Pair<RecognitionListener, Result> finished = (Pair<RecognitionListener, Result>) msg.obj;
                	if (finished.first != null) {
                		finished.first.onFinish(finished.second);
					}
                    break;
                case ERROR_CODE_RECOGNITION_FAILED :
                	RecognitionListener failed = (RecognitionListener) msg.obj;
                	if (failed != null) {
                		failed.onError(msg.arg1);
					}
					break;
                default :
                    break;
            }
        }
    };

}
