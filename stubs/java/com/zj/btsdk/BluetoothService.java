// Stand-in for the printer maker's Bluetooth SDK: a serial (SPP) link to the printer over android.bluetooth.
// It reports to the Handler: what 1 with arg1 the state (3 connected, 2 connecting, 1 idle), 5 lost, 6 unable to connect.
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BluetoothService {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private volatile int state;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    public void connect(final BluetoothDevice device) {
        stop();
        state(2);
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket s;
                InputStream in;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP);
                    s.connect();
                    in = s.getInputStream();
                    synchronized (BluetoothService.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                } catch (IOException e) {
                    handler.obtainMessage(6).sendToTarget();
                    state(1);
                    return;
                }
                state(3);
                try {
                    while (in.read() != -1) {
                        // the printer's answers are not used
                    }
                } catch (IOException e) {
                    // the link broke
                }
                synchronized (BluetoothService.this) {
                    if (socket == s) { // not closed by stop()
                        connectionLost();
                    }
                }
            }
        }.start();
    }

    public synchronized void write(byte[] data) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            connectionLost();
        }
    }

    public void sendMessage(String message, String charset) {
        try {
            write(charset.isEmpty() ? message.getBytes() : message.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        socket = null;
        out = null;
        state(1);
    }

    private synchronized void connectionLost() {
        stop();
        handler.obtainMessage(5).sendToTarget();
    }

    private void state(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }
}
