/*
 * Parser holds two independent static helpers that share no state: parse decodes a byte frame into
 * floats, and start runs a fixed setup sequence through a BluetoothLeService. parse reads the
 * frame as unsigned little-endian 16-bit words and scales each word by its byte offset. start
 * first enables notifications on five characteristics, then writes fixed byte payloads to the
 * write characteristics, pausing after every request.
 */
package com.example.bluetooth.le;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class Parser {
    // 用于解析从外围设备传来的数据
    public static float[] parse(byte[] raw ) {
        // 分割数据
        if ((raw.length - 2) % 6 != 0)return null;
        // There is one float per 16-bit word, so a 20-byte frame gives 10 values. For frames
        // longer than 20 bytes, the words past offset 18 match no case and stay 0.
        float[] data = new float[raw.length/2];
        int[] intdata = new int[raw.length/2];
        StringBuilder stringBuilder = new StringBuilder(raw.length);

        for (int i = 0; i<raw.length;i+=2){
            int r1 = raw[i] &0xFF;
            int r2 = raw[i+1]&0xFF;

            // Little-endian: the low byte comes first. For example, raw[i]=0x00 and raw[i+1]=0x04
            // give 0 + (4<<8) = 1024.
            intdata[i/2] = r1+ (r2<<8);
            // Switches on the byte offset, not the word index. Offsets 2, 4 and 6 start a pattern
            // that repeats every 6 bytes across three groups.
            switch (i){
                case 2:case 8:case 14:
                    // acceleration data
                    if (intdata[i/2] < 8192){
                        // For example, 1024 gives 1.0. Words of 8192 or more take the else branch
                        // and become negative: 9000 gives (9000-16384)/1024 ≈ -7.21.
                        data[i/2] = (intdata[i/2])/1024.f;
                    }else{
                        data[i/2] = (intdata[i/2]-16384)/1024.f;
                    }
                    break;
                case 4:case 10:case 16:
                    // gyro data
                        if (intdata[i/2] < 23000){
                            // Below 23000 the offset is 16384, so 17408 gives 1.0. At 23000 or
                            // above it is 32768, so 30720 gives -2.0.
                            data[i/2] = (intdata[i/2]-16384)/1024.f;
                        }else {
                            data[i/2] = (intdata[i/2]-32768)/1024.f;
                        }
                    break;
                case 6:case 12:case 18:
                    // magnetic data
                    if (intdata[i/2] < 40960){
                        // Below 40960 the offset is 32768, so 33792 gives 1.0. At 40960 or above
                        // it is 49152, so 48128 gives -1.0.
                        data[i/2] = (intdata[i/2]-32768)/1024.f;
                    }else {
                        data[i/2] = (intdata[i/2]-49152)/1024.f;
                    }
                    break;
                // The first word is copied without scaling, so 300 stays 300.0.
                case 0: data[i/2] = intdata[i/2];
                    break;
            }

        }

        Log.e("Data",stringBuilder.toString());

        return data;
    }


    /**
     * Every call to the service is followed by Thread.sleep, so this blocks the calling thread for
     * at least 1.6 seconds in total.
     */
    public static void start(BluetoothLeService mBluetoothLeService,
                             BluetoothGattCharacteristic raw8_notification,
                             BluetoothGattCharacteristic raw8_write,
                             BluetoothGattCharacteristic sg_spec_cmd,
                             BluetoothGattCharacteristic raw8_read,
                             BluetoothGattCharacteristic sg_normal_notification,
                             BluetoothGattCharacteristic sg_normal_write,
                             BluetoothGattCharacteristic battery_read,
                             BluetoothGattCharacteristic dev_state_notification,
                             int rate_index
                             ) {
        try {

            // Notifications are enabled before any write. The last pause is longer, at 300 ms,
            // before the command writes begin.
            mBluetoothLeService.setCharacteristicNotification(raw8_notification, true);
            Thread.sleep(100);

            mBluetoothLeService.setCharacteristicNotification(raw8_read, true);
            Thread.sleep(100);

            mBluetoothLeService.setCharacteristicNotification(sg_normal_notification, true);
            Thread.sleep(100);

            mBluetoothLeService.setCharacteristicNotification(battery_read, true);
            Thread.sleep(100);

            mBluetoothLeService.setCharacteristicNotification(dev_state_notification, true);
            Thread.sleep(300);



            // This is a 20-byte payload. Only the low 8 bits of rate_index are kept, so 300 is
            // sent as 44.
            byte[] write_data_raw8 = new byte[]{
                    (byte) 0x8C,
                    (byte) 0xE8,
                    0x5F,
                    0x13,
                    0x01,
                    0x17,
                    (byte) 0xAE,
                    0x40,

                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    (byte) rate_index
            };
            mBluetoothLeService.setCharacteristicValue(raw8_write, write_data_raw8);
            Thread.sleep(200);

            byte[] write_data_normal = {
                    0x0E,
                    0x0A,
                    0x0B,
                    0x15,
                    0x36,
                    0x10,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF
            };
            mBluetoothLeService.setCharacteristicValue(sg_normal_write, write_data_normal);
            Thread.sleep(100);

            byte[] write_streaming = {
                    0x06
            };
            // sg_spec_cmd receives six writes in a fixed order, ending with start_streaming.
            // Reordering them changes what the device receives.
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, write_streaming);
            Thread.sleep(100);




            byte[] force_calib = {
                    0x03,
                    0x01
            };
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, force_calib);
            Thread.sleep(100);

            byte[] write_notification = new byte[]{
                    0x0A,
                    0x0E,
                    0x0A,
                    0x0B,
                    0x15,
                    0x31,
                    0x1E,
                    0x05,
                    0x00
            };
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, write_notification);
            Thread.sleep(100);


            byte[] device_calib = {
                    0x0A,
                    0x0E,
                    0x0A,
                    0x0B,
                    0x15,
                    0x36,
                    0x1E,
                    0x00,
                    0x00
            };
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, device_calib);
            Thread.sleep(100);


            byte[] clear_storage = {
                    0x03,
                    0x00
            };
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, clear_storage);
            Thread.sleep(100);




            byte[] start_streaming = {
                    0x12,
                    0x01
            };
            mBluetoothLeService.setCharacteristicValue(sg_spec_cmd, start_streaming);
            Thread.sleep(100);

        } catch (Exception e) {
            // Any exception stops the sequence at that step, including an InterruptedException
            // from a sleep. The earlier writes are not undone and nothing is reported to the
            // caller.
            e.printStackTrace();
        }
    }
}
