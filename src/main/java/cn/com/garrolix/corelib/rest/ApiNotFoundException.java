/*
 * Unchecked exception that RestClient's synchronous GETs throw on HTTP 404 or 405.
 */
package cn.com.garrolix.corelib.rest;

public class ApiNotFoundException extends RuntimeException {
    public ApiNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
