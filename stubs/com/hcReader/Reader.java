// Stand-in for the USB card reader's SDK and device: the reader holds at most one Mifare Classic 1K card
// (16 sectors of 4 blocks of 16 bytes; the last block of a sector is its trailer, key A in its first 6 bytes).
package com.hcReader;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

public abstract class Reader {
    private static byte[] uid;
    private static byte[][] blocks;
    private static int authenticated = -1;

    public abstract UsbDevice GetUsbReader();

    public abstract int OpenReader(UsbDevice device);

    // Lays a new card with that UID and key A in every sector on the reader; putCard(null, null) takes it off.
    public static void putCard(String uidHex, String keyAHex) {
        authenticated = -1;
        uid = uidHex == null ? null : hexStringToBytes(uidHex);
        blocks = new byte[64][16];
        for (int s = 0; uid != null && s < 16; s++) {
            blocks[s * 4 + 3] = hexStringToBytes(keyAHex + "FF078069FFFFFFFFFFFF");
        }
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public String bytesToHexString(byte[] bytes, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public short rf_card(byte mode, byte[] snr) {
        authenticated = -1;
        if (uid == null) {
            return -1;
        }
        System.arraycopy(uid, 0, snr, 0, uid.length);
        return (short) uid.length;
    }

    public short rf_authentication(byte mode, byte sector, byte[] key) {
        authenticated = -1;
        if (uid == null || sector < 0 || sector > 15 || !Arrays.equals(key, Arrays.copyOf(blocks[sector * 4 + 3], 6))) {
            return -1;
        }
        authenticated = sector;
        return 0;
    }

    public short rf_write(byte block, byte[] data) {
        if (block < 0 || block / 4 != authenticated || data.length != 16) {
            return -1;
        }
        blocks[block] = data.clone();
        return 0;
    }

    // The stand-in has no buzzer.
    public short dv_beep(short time) {
        return 0;
    }
}
