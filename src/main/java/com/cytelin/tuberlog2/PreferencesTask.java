/*
 * Checks a code against a checksum derived from a Bluetooth MAC address. Each colon-separated hex
 * byte is summed, a number read from a string resource is added, and the total is written back as
 * lowercase hex. The address comes from the device's own adapter or is passed in.
 */
package com.cytelin.tuberlog2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/*
 * This class should contain all contiditons wich should be ferified
 */
class PreferencesTask {
    
    private Context mContext;
    
    PreferencesTask(Context c) {
        this.mContext = c;
    }
    
    boolean isValid(String checkVal) {
        String val = this.getValue();
        // equalsIgnoreCase lets an upper-case entry match the lower-case hex from
        // Integer.toHexString.
        return checkVal != null && checkVal.equalsIgnoreCase(val);
    }
    
    boolean isValid(String checkVal,String macAddress) {
        return checkVal != null && macAddress != null && 
                checkVal.equalsIgnoreCase(this.validateMacAddress(macAddress));
    }
    
    private String getValue() {
        return this.validateMacAddress(this.getBTMacAddress()); 
    }
    
    private String getBTMacAddress() {
        // When the adapter is off it is switched on and the thread sleeps two seconds before the
        // address is read.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //TODO restore old state
        if (!mBluetoothAdapter.isEnabled()) {
            //Bt on 
            mBluetoothAdapter.enable();
            try {
                //hope this is enough
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } 
        return mBluetoothAdapter.getAddress();
    }
    
    private String getVal(String a) {
        byte [] array = new byte[2]; 
        try {
            array = a.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The resource text's UTF-8 bytes are read as one signed big-endian number and returned in
        // hex.
        BigInteger b = new BigInteger(array);
        return b.toString(16);
    }
    
    private String validateMacAddress(String input) {
        String returnVal = "";
        int sum = 0;
        int index = 0;
        // Example: "01:02:0A" gives 1 + 2 + 10 = 13 before the resource number is added; the last
        // byte is taken after the loop.
        while(input.indexOf(':') != -1) {
            index = input.indexOf(':');
            sum += Integer.parseInt((input.substring(0,index)),16);
            input = input.substring(index + 1);
        }
        sum += Integer.parseInt(input,16);
        sum += Integer.parseInt(
                getVal(mContext.getString(R.string.read_dd_val_text)),16);
        returnVal = Integer.toHexString(sum);
        return returnVal;
    }

}
