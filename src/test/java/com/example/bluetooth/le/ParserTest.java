/*
 * Robolectric tests for Parser: parse must decode little-endian 16-bit words and refuse bad
 * lengths, and start must issue its descriptor and characteristic writes in a fixed order. A fake
 * service of eight characteristics is connected through the default adapter, and the GATT
 * callbacks append each completed write to a shared list, so the asserted list shows both the
 * targets and their order. An interrupted thread must cut start short after its first write.
 */
package com.example.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled by the callbacks in connect, one entry per write; JUnit makes a fresh instance per
     * test, so it starts empty each time.
     */
    private final List<String> writes = new ArrayList<>();
    private final BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[8];

    /**
     * Packs each value low byte first and drops bits above 16, so 0x1234 becomes [0x34, 0x12].
     */
    private static byte[] words(int... values) {
        byte[] raw = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            raw[2 * i] = (byte) values[i];
            raw[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return raw;
    }

    @Test
    public void parseDecodesEachWordOnBothSidesOfItsThreshold() {
        float[] data = Parser.parse(words(
                0xFFFF,
                8191, 22999, 40959,
                8192, 23000, 40960,
                1024, 18432, 46080));

        // The first word comes back unsigned; each later one is offset by its place in a triple
        // and its side of the threshold, then divided by 1024: 22999 − 16384 = 6615, but 23000 −
        // 32768 = −9768.
        assertArrayEquals(new float[]{
                65535f,
                8191 / 1024f, 6615 / 1024f, 8191 / 1024f,
                -8192 / 1024f, -9768 / 1024f, -8192 / 1024f,
                1f, 2f, -3f}, data, 0f);
    }

    @Test
    public void parseRejectsLengthNotTwoPlusWholeTriples() {
        // Ten words make 20 bytes, which is two plus three six-byte triples; 21 bytes fits no such
        // count.
        assertNull(Parser.parse(new byte[21]));
    }

    private BluetoothLeService connect() {
        BluetoothGattService service =
                new BluetoothGattService(new UUID(1, 0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each characteristic gets a CCC descriptor so that enabling notifications produces a
        // descriptor write, and UUID(0, i) makes index i the number logged.
        for (int i = 0; i < characteristics.length; i++) {
            characteristics[i] = new BluetoothGattCharacteristic(new UUID(0, i),
                    BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristics[i].addDescriptor(
                    new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristics[i]);
        }
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:11:22:33:AA:BB")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
                    @Override
                    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
                        writes.add("notify " + d.getCharacteristic().getUuid().getLeastSignificantBits()
                                + " " + Arrays.toString(d.getValue()));
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                        writes.add("write " + c.getUuid().getLeastSignificantBits()
                                + " " + Arrays.toString(c.getValue()));
                    }
                });
        return new BluetoothLeService(gatt);
    }

    private void start(BluetoothLeService service) {
        // raw8_notification, raw8_write, sg_spec_cmd, raw8_read, sg_normal_notification,
        // sg_normal_write, battery_read, dev_state_notification
        Parser.start(service, characteristics[0], characteristics[1], characteristics[2],
                characteristics[3], characteristics[4], characteristics[5], characteristics[6],
                characteristics[7], 0x103);
    }

    @Test
    public void startEnablesNotificationsThenWritesConfigurationAndCommandsInOrder() {
        start(connect());

        String enable = " " + Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Descriptor enables on 0, 3, 4, 6 and 7 must all land before any characteristic write;
        // then 1 and 5 are configured, and 2 takes the commands.
        assertEquals(Arrays.asList(
                "notify 0" + enable, "notify 3" + enable, "notify 4" + enable,
                "notify 6" + enable, "notify 7" + enable,
                "write 1 [-116, -24, 95, 19, 1, 23, -82, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3]",
                "write 5 [14, 10, 11, 21, 54, 16, -1, -1, -1, -1, -1, -1]",
                "write 2 [6]",
                "write 2 [3, 1]",
                "write 2 [10, 14, 10, 11, 21, 49, 30, 5, 0]",
                "write 2 [10, 14, 10, 11, 21, 54, 30, 0, 0]",
                "write 2 [3, 0]",
                "write 2 [18, 1]"), writes);
    }

    @Test
    public void interruptedStartSkipsEveryStepAfterTheFailingSleep() {
        BluetoothLeService service = connect();
        // Thread.sleep throws at once on an interrupted thread, so only the write made before
        // start's first sleep is expected.
        Thread.currentThread().interrupt();
        start(service);

        assertEquals(Arrays.asList("notify 0 [1, 0]"), writes);
    }
}
