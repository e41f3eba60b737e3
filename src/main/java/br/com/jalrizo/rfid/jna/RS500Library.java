package br.com.jalrizo.rfid.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA interface for the RS500 RFID Parser Library.
 * 
 * This interface maps to the native RS500 shared library, providing access
 * to RFID reader operations including connection management, inventory,
 * tag operations, configuration, and control.
 * 
 * Usage:
 * <pre>
 *   RS500Library lib = RS500Library.INSTANCE;
 *   int handle = lib.rs500_device_create();
 *   lib.rs500_connect(handle, "/dev/ttyUSB0");
 *   // ... use device ...
 *   lib.rs500_device_destroy(handle);
 * </pre>
 */
public interface RS500Library extends Library {

    /**
     * The native library is loaded by the name "RS500" when this interface is first used; if it
     * cannot be found, the failure happens at that first use.
     */
    RS500Library INSTANCE = Native.load("RS500", RS500Library.class);

    // =========================================================================
    // API / Library Information
    // =========================================================================
    
    /** Gets the API version number. */
    int rs500_get_api_version();
    
    /** Gets the library version string. */
    String rs500_get_lib_version();

    // =========================================================================
    // Device Management
    // =========================================================================
    
    /** Creates a new device handle. */
    int rs500_device_create();
    
    /** Destroys a device handle and releases resources. */
    int rs500_device_destroy(int device);
    
    /** Opens a connection to the device via serial port. */
    int rs500_connect(int device, String port);
    
    /** Closes the connection to the device. */
    int rs500_disconnect(int device);
    
    /** Resets the device software or to bootloader. */
    int rs500_reset(int device, int resetType);

    // =========================================================================
    // Configuration
    // =========================================================================
    
    /** Sets a configuration value. */
    int rs500_set_value(int device, int key, int value);
    
    /** Gets a configuration value. */
    int rs500_get_value(int device, int key, IntByReference value);
    
    /** Sets a configuration value with extra parameters. */
    int rs500_set(int device, int key, int readOnlyFlag, int index, int value);
    
    /** Gets a configuration value with extra parameters. */
    int rs500_get(int device, int key, int flags, int subKey, IntByReference value);
    
    /** Sets multiple configuration values at once. */
    int rs500_bulk_set_values(int device, int[] keys, int[] values, int count);

    // =========================================================================
    // Key Lists (for notifications)
    // =========================================================================
    
    /** Configures key lists for polling or events. */
    int rs500_set_key_list(int device, int poll, int[] keylist, int listLen);

    // =========================================================================
    // Control
    // =========================================================================
    
    /** Starts an action (inventory, test, GPIO, etc.). */
    int rs500_start(int device, int action);
    
    /** Stops a running action. */
    int rs500_stop(int device, int action);
    
    /** Resumes a paused action. */
    int rs500_resume(int device, int action);

    // =========================================================================
    // Inventory & Tag Management
    // =========================================================================
    
    /** Receives and processes messages from the device. */
    int rs500_receive(int device);
    
    /** Performs a complete inventory operation. */
    int rs500_perform_inventory(int device, int detectedTags);
    
    /** Gets the number of tags currently stored. */
    int rs500_get_tag_count(int device);
    
    /** Gets a tag EPC at a specific index. */
    int rs500_get_tag(int device, int index, byte[] epc, IntByReference epcLen,
                      byte[] tid, IntByReference tidLen, IntByReference pc);
    
    /** Clears all stored tags. */
    void rs500_clear_tags(int device);
    
    /** Formats a tag EPC to a string representation. */
    int rs500_format_epc(byte[] epc, int epcLen, byte[] epcStr, int epcStrLen, String prefix);

    // =========================================================================
    // Tag Operations
    // =========================================================================
    
    /** Writes a new EPC to a tag. */
    int rs500_write_epc(int device, short[] epcBlock, int epcBlockLen);
    
    /** Reads memory bank content from a tag. */
    int rs500_read_tag_memory(int device, int memoryBank, int startAddr, int length);
    
    /** Writes memory bank content to a tag. */
    int rs500_write_tag_memory(int device, int memoryBank, int startAddr,
                               short[] data, int dataLen);
    
    /** Locks memory banks/privileges on a tag. */
    int rs500_lock_tag(int device, int payload, int tid);
    
    /** Kills a tag (permanently disables it). */
    int rs500_kill_tag(int device, int tid);

    // =========================================================================
    // Tag Select
    // =========================================================================
    
    /** Configures tag selection filter. */
    int rs500_set_select(int device, int target, int action, int mb, int ptr,
                         int length, int[] mask, int truncate);
    
    /** Clears/removes tag selection filter. */
    int rs500_clear_select(int device);

    // =========================================================================
    // GPIO
    // =========================================================================
    
    /** Configures a GPIO mode/action. */
    int rs500_set_gpio_mode(int device, int pin, int mode);
    
    /** Writes GPIO output state. */
    int rs500_set_gpio_state(int device, int pin, int state);
    
    /** Reads GPIO input state. */
    int rs500_get_gpio_state(int device, int pin, IntByReference state);

    // =========================================================================
    // Temperature
    // =========================================================================
    
    /** Reads current temperature from a sensor. */
    int rs500_get_temperature(int device, int sensor, IntByReference temperature);

    // =========================================================================
    // Device Information
    // =========================================================================
    
    /** Gets the device serial number. */
    int rs500_get_serial_number(int device, IntByReference serial);
    
    /** Gets the firmware version. */
    int rs500_get_firmware_version(int device, IntByReference version);
    
    /** Gets the device product ID. */
    int rs500_get_product_id(int device, IntByReference productId);

    // =========================================================================
    // Firmware Management
    // =========================================================================
    
    /** Updates device firmware from a file path. */
    int rs500_flash_firmware(int device, String filepath);

    // =========================================================================
    // Asynchronous Callbacks
    // =========================================================================
    
    /** Callback for tag events. */
    interface TagCallback extends Callback {
        /**
         * The Pointer arguments refer to native memory, so copy their data before returning;
         * epcLen, tidLen and antennaCount give the lengths to read.
         */
        void invoke(int device, Pointer epc, int epcLen, Pointer tid, int tidLen,
                    int rssi, int timestamp, Pointer antenna, int antennaCount);
    }

    /** Callback for error events. */
    interface ErrorCallback extends Callback {
        /**
         * The error callback receives severity, code, line, position and length as plain integers.
         */
        void invoke(int device, int severity, int code, int line, int position, int length);
    }

    /** Callback for stop events. */
    interface StopCallback extends Callback {
        /**
         * The stop callback receives the reason as a plain integer.
         */
        void invoke(int device, int reason);
    }

    /** Sets the callback for tag events. */
    int rs500_set_tag_callback(int device, TagCallback callback);
    
    /** Sets the callback for error events. */
    int rs500_set_error_callback(int device, ErrorCallback callback);
    
    /** Sets the callback for stop events. */
    int rs500_set_stop_callback(int device, StopCallback callback);

    // =========================================================================
    // String Helpers
    // =========================================================================
    
    /** Converts an error code to a human-readable string. */
    String rs500_error_to_string(int errorCode);
}
