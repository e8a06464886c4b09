// Stand-in for the USB card reader's SDK and device: the reader is the first device that the UsbManager lists.
package com.hcReader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class AndroidUSB extends Reader {
    private final UsbManager manager;

    public AndroidUSB(Context context, UsbManager manager) {
        this.manager = manager;
    }

    @Override
    public UsbDevice GetUsbReader() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            return device;
        }
        return null;
    }

    @Override
    public int OpenReader(UsbDevice device) {
        return manager.openDevice(device) != null ? 0 : -1;
    }
}
