/*
 * Groups two read-only views: a response status with its message and headers, and a body chunk
 * with bytes, bounds, content type and size.
 */
package net.rentarex;

import status.StatusDetail;

public class ResponseTypes {

    public interface StatusInfo {
        int getStatusCode();

        String getMessage();

        StatusDetail getHeaders();
    }

    public interface BodyData {
        byte[] getBytes();

        int getStart();

        int getEnd();

        String getContentType();

        int getSize();
    }
}
