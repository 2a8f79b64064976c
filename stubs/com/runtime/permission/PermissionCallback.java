// Stand-in for the runtime-permission helper's result callback (the helper is not served; the code names it under several packages).
package com.runtime.permission;

import java.util.List;

public interface PermissionCallback {
    void onPermissionsGranted(int requestCode, List<String> permissions);

    void onPermissionsDenied(int requestCode, List<String> permissions);
}
