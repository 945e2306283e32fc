package com.melrarix.eprServer;

import com.melrarix.sdk.WeaverSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Settings for one BLE link: the device address, a per-operation timeout in milliseconds, and a
 * list of devices.
 */
public final class eprNetBle
{
  public String             address;
  public int                timeout;

  public List               devices;
  
  /**
   * Leaves address and devices null, so both must be set before use; the timeout defaults to 2000
   * ms.
   */
  public eprNetBle() {
    address = null;
    timeout = 2000;
    devices = null;
  }
  
  /**
   * Only the "timeout" key of net is read, and a missing key gives 2000 ms; net must not be null.
   * The device list starts empty rather than null.
   */
  public eprNetBle(String bleAddress, JSONObject net) {
    address = bleAddress;
    timeout = net.optInt("timeout",2000);
    devices = new ArrayList();
  }
  
  /**
   * Dumps only at debug level 2 or higher; len must not exceed packet.length.
   */
  public void logPacket(String msg, byte[] packet, int len) {
    if(eprUtils.debugFlag>=2) {
      eprUtils.log(msg+address+":");
      eprUtils.dumpBytes(packet,len);
    }
  }

  /**
   * Implemented outside this class; connect() reaches it through WeaverSdk.mBleActionCallbacks,
   * which must be set before connect() is called.
   */
  public interface
          eprBleActionCallbacks {
    /**
     * Queries for ble services
     * 
     * @param address  BLE address
     * @param timeout  BLE timeout. Use -1 for default. Returns byte array with the following pattern:
     *             <p>[1 byte]: number of services</p>
     *             <p>32 bit service id (only least significant bytes are set if it's 16bit. (most significant are 0)<p/>
     *             <i>Up to 2^8 services</i>
     * @return byte array as described above
     */
    public byte[] 	         getServices(String address, int timeout);
    
    /**
     * Queries for characteristic of given service. 
     * @param address BLE address
     * @param service service that was previously returned by getServices
     * @param timeout Use -1 for default
     * @return byte array similar to the services return value
     * <p>[1 byte]: number of characteristics</p>
     * <p>32 bit characteristics id (only least significant bytes are set if it's 16bit. (most significant are 0)<p/>
     * <i>Up to 2^8 characteristics</i>
     * <p>a one byte mask on which action (read/write/notify) can be performed with querried characteristic
     *  Bit 0: read
     *  Bit 1: write
     *  Bit 2: notify
     * @see getServices
     */
    
    public byte[] 	         getChars(String address, String service, int timeout);
    
    /**
     * Reads the value of given characteristic
     * @param address
     * @param timeout
     * @return byte value of characteristic
     */
    public byte[] 	         getValue(String address, String service, int timeout);
    /**
     * writes the given value to the given characteristc
     * @param address
     * @param timeout
     * @param value
     */
    public void 	           setValue(String address, String service, byte[] value, int timeout);
    
    public boolean 	         bleConnect(String address);           // returns success
    public void 	           bleDisconnect(String address);        // closes connection
    public void              bleShutdown();
    public List              bleDiscover(int timeout);             // returns list of found devices name::BLE_UUID
  }

  public static boolean connect(String deviceAddress) {
    return WeaverSdk.mBleActionCallbacks.bleConnect(deviceAddress);
  }
}
