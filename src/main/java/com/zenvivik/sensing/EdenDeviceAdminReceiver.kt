/*
 * The admin component every device-policy call names (Owner.admin, Provisioning.ADMIN_RECEIVER).
 */
package com.zenvivik.sensing

import android.app.admin.DeviceAdminReceiver

class EdenDeviceAdminReceiver : DeviceAdminReceiver()
