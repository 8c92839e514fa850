package com.braroria.sdk.network;

/**
 * Codes passed as errorCode to NetworkEventListener; 0 means success.
 */
public class NetworkError {
	/** TAG */
	private static final String TAG = NetworkError.class.getSimpleName();
	
	/** 성공 */
	public static final int NERR_SUCCESS = 0;
	/** 알 수 없는 Error */
	public static final int NERR_UNKNOWN = 1;
	/** 요청 실패 */
	public static final int NERR_REQUEST_FAIL = 2;
	/** 호스트 접속 실패 */
	public static final int NERR_HOST_FAIL = 3;
	/** 파싱 실패 */
	public static final int NERR_PARSE_FAIL = 4;
	/** 데이터 오류 **/
	public static final int NERR_DATA_FAIL = 5;
	/** No Entity Exception **/
	public static final int NERR_NO_ENTITY = 6;
	/** Time Out **/
	public static final int NERR_TIME_OUT = 7;
    /** Unauthorized **/
    public static final int NERR_AUTH_FAIL = 8;
}
