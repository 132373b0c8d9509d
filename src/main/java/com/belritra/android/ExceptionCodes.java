/*
 * Integer error codes matched against the errorCode field of server response beans. They are fixed
 * values, not an ordered range: 1 stands alone and the rest run from 100 to 126 with 102 skipped.
 * DeoSession.isPermissionDeniedOnWsRequest treats TOKEN_TIMEOUT (103) and PERMISSION_DENIED (106)
 * as a lost session.
 */
package com.belritra.android;

public interface ExceptionCodes {

    int INFRASTRUCTURE = 1;
    int INVALID_USERNAME_PASSWORD = 100;
    int COMPANY_NOT_FOUND = 101;
    int TOKEN_TIMEOUT = 103;
    int USER_BLOCKED = 104;
    int INVALID_JSON_DATA = 105;
    int PERMISSION_DENIED = 106;
    int AUTH_INFO_NOT_SENT = 107;
    int CRYPT_ERROR = 108;
    int NO_RESULT = 109;
    int LOGIN_EMAIL_NOT_VALIDATED = 110;
    int URL_COULD_NOT_BE_RESOLVED = 111;
    int URL_CONNECTION_ERROR = 112;
    int PARSING_PRODUCT_URL_ERROR = 113;
    int RESOLVER_NOT_FOUND = 114;
    int DATA_NOT_FOUND_TO_REMOVE = 115;
    int DATE_FORMAT_INVALID = 116;
    int PERSISTING_ERROR = 117;
    int PRODUCT_ID_BE_SENT = 118;
    int PRODUCT_ID_NOT_VALID = 119;
    int PRODUCT_ID_NOT_SENT_AND_URL_ABSENT = 120;
    int TARGET_PRICE_CANNOT_BE_LOWER_THAN_ZERO = 121;
    int TARGET_PRICE_CANNOT_BE_GREATER_THAN_PRODUCT_PRICE = 122;
    int HTML_MUST_BE_SENT = 123;
    int PRICE_IS_RANGE_EXCEPTION = 124;
    int URL_INVALID_MERCHANT = 125;
    int PRODUCT_UNAVAILABLE = 126;
}
