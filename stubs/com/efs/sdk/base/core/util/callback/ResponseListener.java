// Stand-in for the Umeng efs SDK's com.efs.sdk.base.core.util.callback.ResponseListener, for which
// no library is served. The tree only passes listeners around, so the type carries no members.
package com.efs.sdk.base.core.util.callback;

public interface ResponseListener<T> {
}
