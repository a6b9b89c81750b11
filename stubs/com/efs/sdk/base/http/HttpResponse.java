// Stand-in for the Umeng efs SDK's com.efs.sdk.base.http.HttpResponse, for which no library is
// served. The tree uses it only as a type argument.
package com.efs.sdk.base.http;

public class HttpResponse {
}
