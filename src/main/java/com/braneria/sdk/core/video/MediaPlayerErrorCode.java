/*
 * Maps the integer error codes reported by MediaPlayer onto named constants. fromCode returns
 * UNEXPECTED for any value it does not list.
 */
package com.braneria.sdk.core.video;

enum MediaPlayerErrorCode {
    MEDIA_ERROR_UNKNOWN(1),
    MEDIA_ERROR_SERVER_DIED(100),
    MEDIA_ERROR_IO(-1004),
    MEDIA_ERROR_MALFORMED(-1007),
    MEDIA_ERROR_UNSUPPORTED(-1010),
    MEDIA_ERROR_TIMED_OUT(-110),
    /**
     * UNEXPECTED stores Integer.MIN_VALUE, so fromCode(42) gives a constant whose code is not 42.
     */
    UNEXPECTED(Integer.MIN_VALUE),
    ;
    final int code;

    MediaPlayerErrorCode(final int code) {
        this.code = code;
    }

    /**
     * The switch repeats the constructor values, so a new constant needs its own case here.
     */
    public static MediaPlayerErrorCode fromCode(int errorCode) {
        switch (errorCode) {
            case 1:
                return MEDIA_ERROR_UNKNOWN;
            case 100:
                return MEDIA_ERROR_SERVER_DIED;
            case -1004:
                return MEDIA_ERROR_IO;
            case -1007:
                return MEDIA_ERROR_MALFORMED;
            case -1010:
                return MEDIA_ERROR_UNSUPPORTED;
            case -110:
                return MEDIA_ERROR_TIMED_OUT;
            default:
                return UNEXPECTED;
        }
    }
}
