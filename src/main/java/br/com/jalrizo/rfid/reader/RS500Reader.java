/*
 * Wraps one native RS500 device handle in a chainable Java API. The constructor allocates the
 * handle and connect opens the serial port. Most operations then require a connection, pass the
 * handle to the native library and turn a nonzero status into a ReaderException. Inventory can run
 * synchronously through performInventory, which polls receive for a fixed time and then copies the
 * native tag list, or be driven by hand with startInventory, receive and stopInventory. close
 * disconnects and then destroys the handle, which lets the reader sit in try-with-resources.
 */
package br.com.jalrizo.rfid.reader;

import br.com.jalrizo.rfid.callback.ErrorListener;
import br.com.jalrizo.rfid.callback.TagListener;
import br.com.jalrizo.rfid.jna.RS500Library;
import br.com.jalrizo.rfid.model.DeviceInfo;
import br.com.jalrizo.rfid.model.InventoryResult;
import br.com.jalrizo.rfid.model.TagData;

import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static br.com.jalrizo.rfid.jna.RS500Constants.*;

/**
 * Fields are read and written without synchronization, and every polling loop runs on the caller's
 * thread, blocking it for the loop's full duration.
 */
public class RS500Reader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RS500Reader.class);

    /**
     * The library binding is a static singleton shared by all readers; each reader is told apart
     * from the others only by its handle.
     */
    private final RS500Library lib = RS500Library.INSTANCE;
    /**
     * Index returned by rs500_device_create; a negative value means no device was created.
     */
    private int handle;
    /**
     * Set only after a connect call returns zero status; checkConnected uses it to refuse device
     * operations before that.
     */
    private boolean connected;

    // Prevent GC of active callbacks passed to JNA
    private RS500Library.TagCallback nativeTagCallback;
    private RS500Library.ErrorCallback nativeErrorCallback;
    private RS500Library.StopCallback nativeStopCallback;

    private TagListener tagListener;
    private ErrorListener errorListener;

    public RS500Reader() {
        // A negative return means the native library had no free device slot, so construction
        // fails and no half-built reader escapes.
        this.handle = lib.rs500_device_create();
        if (handle < 0) {
            throw new ReaderException(1, "Falha ao criar dispositivo (sem slots disponíveis)");
        }
        log.debug("Dispositivo criado, handle={}", handle);
    }

    // ==================== Connection ====================

    public RS500Reader connect(String serialPort) {
        // connected is set only after the status check passes, so a failed connect throws and
        // leaves the reader unconnected.
        checkError(lib.rs500_connect(handle, serialPort), "connect");
        this.connected = true;
        log.info("Conectado a {}", serialPort);
        return this;
    }

    public RS500Reader disconnect() {
        // Disconnecting an unconnected reader does nothing; if the native disconnect fails, the
        // exception propagates and connected stays true.
        if (connected) {
            checkError(lib.rs500_disconnect(handle), "disconnect");
            this.connected = false;
            log.info("Desconectado");
        }
        return this;
    }

    public RS500Reader reset(int resetType) {
        checkConnected();
        checkError(lib.rs500_reset(handle, resetType), "reset");
        return this;
    }

    @Override
    public void close() {
        // A disconnect failure is only logged here so that the device handle is still destroyed
        // afterwards.
        try {
            disconnect();
        } catch (Exception e) {
            log.warn("Erro ao desconectar: {}", e.getMessage());
        }
        // The handle is then cleared to -1, so a second close or a later call never reaches a slot
        // that the native library may have handed to another reader.
        lib.rs500_device_destroy(handle);
        log.debug("Dispositivo destruído, handle={}", handle);
        handle = -1;
    }

    // ==================== Settings ====================

    /**
     * Sets TX power in hundredths of dBm (cdBm).
     * Example: 2000 = 20.00 dBm, 3000 = 30.00 dBm
     */
    public RS500Reader setTxPower(int powerCdBm) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_ANTENNA_TX_POWER, powerCdBm), "setTxPower");
        log.debug("TX Power: {} cdBm ({} dBm)", powerCdBm, powerCdBm / 100.0);
        return this;
    }

    public int getTxPower() {
        return getValue(KEY_ANTENNA_TX_POWER);
    }

    public RS500Reader setRegion(int regionId) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_REGION_ID, regionId), "setRegion");
        return this;
    }

    public int getRegion() {
        return getValue(KEY_REGION_ID);
    }

    public RS500Reader setFastIdEnabled(boolean enabled) {
        checkConnected();
        // Booleans are sent as 1 for true and 0 for false.
        checkError(lib.rs500_set_value(handle, KEY_FAST_ID_ENABLE, enabled ? 1 : 0), "setFastIdEnabled");
        return this;
    }

    public RS500Reader setTagFocusEnabled(boolean enabled) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_TAG_FOCUS_ENABLE, enabled ? 1 : 0), "setTagFocusEnabled");
        return this;
    }

    public RS500Reader setInventorySession(int session) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_INVENTORY_SESSION, session), "setInventorySession");
        return this;
    }

    public RS500Reader setInventorySearchMode(int mode) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_INVENTORY_SEARCH_MODE, mode), "setInventorySearchMode");
        return this;
    }

    /** population — tags esperadas no campo durante o inventário. */
    public RS500Reader setTagPopulation(int population) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_INVENTORY_TAG_POPULATION, population), "setTagPopulation");
        return this;
    }

    public RS500Reader setAntennaSequence(int sequence) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_ANTENNA_SEQUENCE, sequence), "setAntennaSequence");
        return this;
    }

    public RS500Reader setBaudRate(int baudRate) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_DEVICE_BAUDRATE, baudRate), "setBaudRate");
        return this;
    }

    public RS500Reader setValue(int id, int value) {
        checkConnected();
        // The hex id goes into the error context, so id 25 is reported as "setValue(0x19)".
        checkError(lib.rs500_set_value(handle, id, value), "setValue(0x" + Integer.toHexString(id) + ")");
        return this;
    }

    public int getValue(int id) {
        checkConnected();
        // The reference starts at 0 and is read only after the status check, so a failed query
        // throws instead of returning that 0.
        IntByReference val = new IntByReference();
        checkError(lib.rs500_get_value(handle, id, val), "getValue(0x" + Integer.toHexString(id) + ")");
        return val.getValue();
    }

    /** durationMs: duração em milissegundos após a qual o inventário para */
    public RS500Reader setAutoStopDuration(int durationMs) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_AUTOSTOP_DURATION_MS, durationMs), "setAutoStopDuration");
        return this;
    }

    /** tagCount: quantidade de tags após a qual o inventário para */
    public RS500Reader setAutoStopTagCount(int tagCount) {
        checkConnected();
        checkError(lib.rs500_set_value(handle, KEY_AUTOSTOP_TAG_COUNT, tagCount), "setAutoStopTagCount");
        return this;
    }

    // ==================== Inventory ====================

    /**
     * Realiza um inventário durante durationMs milissegundos.
     * <p>
     * Usa polling (rs500_receive) para coletar as tags e, ao final, lê a
     * lista de tags acumulada pela biblioteca nativa.
     *
     * @param durationMs duração do inventário em milissegundos
     * @return resultado do inventário com todas as tags lidas
     */
    public InventoryResult performInventory(int durationMs) {
        checkConnected();

        // Stop any in-progress inventory before clearing tags
        stopAndDrain();
        lib.rs500_clear_tags(handle);

        // A start failure is not thrown here; its status goes into the InventoryResult, polling is
        // skipped, but stop, drain and collection still run.
        int result = lib.rs500_start(handle, ACTION_INVENTORY);

        if (result == 0) {
            // Busy loop whose receive status is ignored; with the two 300 ms drains, durationMs
            // 1000 keeps the caller blocked for about 1600 ms.
            long deadline = System.currentTimeMillis() + durationMs;
            while (System.currentTimeMillis() < deadline) {
                lib.rs500_receive(handle);
            }
        }

        stopAndDrain();
        List<TagData> tags = collectTags();
        return new InventoryResult(result, tags);
    }

    // ==================== EPC Write ====================

    /** Writes the given EPC words to a tag. */
    public RS500Reader writeEpc(short[] epcWords) {
        checkConnected();
        // The array length is passed as the word count; a null array fails with
        // NullPointerException before the native call.
        checkError(lib.rs500_write_epc(handle, epcWords, epcWords.length), "writeEpc");
        return this;
    }

    /**
     * Writes EPC and then runs an inventory.
     * Returns the inventory result.
     */
    public InventoryResult writeEpcAndVerify(short[] epcWords, int inventoryDurationMs) {
        // A failed write throws, so the inventory runs only after a successful write.
        writeEpc(epcWords);
        return performInventory(inventoryDurationMs);
    }

    /**
     * Writes EPC from a dash-separated string of hex words; each part becomes one 16-bit word.
     */
    public RS500Reader writeEpcFromString(String epcHexString) {
        // For example "3000-1234" gives words 0x3000 and 0x1234; "FFFF" parses to 65535 and
        // narrows to -1; a non-hex part throws NumberFormatException before anything is written.
        String[] parts = epcHexString.split("-");
        short[] words = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            words[i] = (short) Integer.parseInt(parts[i], 16);
        }
        return writeEpc(words);
    }

    // ==================== Tag Memory Operations ====================

    public RS500Reader readTagMemory(int memType, int addr, int count) {
        checkConnected();
        checkError(lib.rs500_read_tag_memory(handle, memType, addr, count), "readTagMemory");
        return this;
    }

    public RS500Reader writeTagMemory(int memType, int addr, short[] data) {
        checkConnected();
        // data.length is passed as the word count, so the whole array is written starting at addr.
        checkError(lib.rs500_write_tag_memory(handle, memType, addr, data, data.length), "writeTagMemory");
        return this;
    }

    public RS500Reader lockTag(int lockData, int accessPassword) {
        checkConnected();
        checkError(lib.rs500_lock_tag(handle, lockData, accessPassword), "lockTag");
        return this;
    }

    public RS500Reader killTag(int killPassword) {
        checkConnected();
        checkError(lib.rs500_kill_tag(handle, killPassword), "killTag");
        return this;
    }

    // ==================== Select ====================

    public RS500Reader setSelect(int target, int action, int memType,
                                  int addr, int dataBlocks, int[] data) {
        checkConnected();
        // dataBlocks and the int array length are passed as separate arguments; the array length
        // is not derived from dataBlocks.
        checkError(lib.rs500_set_select(handle, target, action, memType,
                addr, dataBlocks, data, data.length), "setSelect");
        return this;
    }

    public RS500Reader clearSelect() {
        checkConnected();
        checkError(lib.rs500_clear_select(handle), "clearSelect");
        return this;
    }

    // ==================== GPIO ====================

    public RS500Reader setGpioMode(int gpioId, int gpioMode) {
        checkConnected();
        checkError(lib.rs500_set_gpio_mode(handle, gpioId, gpioMode), "setGpioMode");
        return this;
    }

    public RS500Reader setGpioState(int gpioId, int gpioState) {
        checkConnected();
        checkError(lib.rs500_set_gpio_state(handle, gpioId, gpioState), "setGpioState");
        return this;
    }

    public int getGpioState(int gpioId) {
        checkConnected();
        IntByReference val = new IntByReference();
        checkError(lib.rs500_get_gpio_state(handle, gpioId, val), "getGpioState");
        return val.getValue();
    }

    // ==================== Device Info ====================

    public DeviceInfo getDeviceInfo() {
        checkConnected();
        IntByReference serial = new IntByReference();
        IntByReference fw = new IntByReference();
        IntByReference product = new IntByReference();
        IntByReference hw = new IntByReference();
        checkError(lib.rs500_get_serial_number(handle, serial), "getSerialNumber");
        checkError(lib.rs500_get_firmware_version(handle, fw), "getFirmwareVersion");
        checkError(lib.rs500_get_product_id(handle, product), "getProductId");
        // Hardware revision is a separate reader-value ID (0x19); if the query
        // fails, default to 0 so the rest of DeviceInfo is still returned.
        try {
            checkError(lib.rs500_get_value(handle, KEY_HARDWARE_REVISION, hw), "getHardwareRevision");
        } catch (ReaderException e) {
            hw.setValue(0);
        }
        return new DeviceInfo(serial.getValue(), fw.getValue(), product.getValue(), hw.getValue());
    }

    public int getTemperature(int channel) {
        checkConnected();
        IntByReference val = new IntByReference();
        checkError(lib.rs500_get_temperature(handle, channel, val), "getTemperature");
        return val.getValue();
    }

    public String getLibVersion() {
        // Library-level queries with no connection check, so this and getApiVersion work before
        // connect.
        return lib.rs500_get_lib_version();
    }

    public int getApiVersion() {
        return lib.rs500_get_api_version();
    }

    // ==================== Firmware Update ====================

    /**
     * Updates the reader firmware from an image file.
     * @param fileName path to the firmware image
     */
    public RS500Reader flashFirmware(String fileName) {
        // No checkConnected here, unlike the other device operations.
        checkError(lib.rs500_flash_firmware(handle, fileName), "flashFirmware");
        return this;
    }

    // ==================== Callbacks ====================

    public RS500Reader setTagListener(TagListener listener) {
        this.tagListener = listener;
        if (listener != null) {
            // Only EPC, TID and PC reach the listener; timestamp and antenna data are dropped. A
            // null pointer becomes an empty array, while its length is still passed on unchanged.
            nativeTagCallback = (devHandle, epc, epcLen, tid, tidLen, pc, timestamp, antenna, antennaCount) -> {
                byte[] epcBytes = epc != null ? epc.getByteArray(0, epcLen) : new byte[0];
                byte[] tidBytes = tid != null ? tid.getByteArray(0, tidLen) : new byte[0];
                TagData tag = new TagData(epcBytes, epcLen, tidBytes, tidLen, pc);
                listener.onTagRead(tag);
            };
            // The lambda is kept in a field while registered; passing null below clears the native
            // registration and drops that reference too.
            lib.rs500_set_tag_callback(handle, nativeTagCallback);
        } else {
            nativeTagCallback = null;
            lib.rs500_set_tag_callback(handle, null);
        }
        return this;
    }

    public RS500Reader setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        if (listener != null) {
            nativeErrorCallback = (devHandle, severity, code, line, position, length) ->
                    listener.onError(severity, code, line, position, length);
            lib.rs500_set_error_callback(handle, nativeErrorCallback);
        } else {
            nativeErrorCallback = null;
            lib.rs500_set_error_callback(handle, null);
        }
        return this;
    }

    // ==================== Raw Async Control ====================

    public RS500Reader startInventory() {
        checkConnected();
        // Same stop, drain and clear as performInventory, but here a start failure throws.
        stopAndDrain();
        lib.rs500_clear_tags(handle);
        checkError(lib.rs500_start(handle, ACTION_INVENTORY), "startInventory");
        return this;
    }

    public RS500Reader stopInventory() {
        checkConnected();
        checkError(lib.rs500_stop(handle, ACTION_INVENTORY), "stopInventory");
        return this;
    }

    public RS500Reader receive() {
        checkConnected();
        checkError(lib.rs500_receive(handle), "receive");
        return this;
    }

    /**
     * Issues rs500_stop then drains the receive loop for 300 ms so that any
     * in-flight response is consumed.
     */
    private void stopAndDrain() {
        // Stop and receive statuses are ignored, so this can run when no inventory is active.
        lib.rs500_stop(handle, ACTION_INVENTORY);
        // Fixed 300 ms window, independent of how many responses arrive.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            lib.rs500_receive(handle);
        }
    }

    // ==================== Helpers ====================

    private List<TagData> collectTags() {
        // The count only sizes the list; entries whose rs500_get_tag call fails are skipped, so
        // the result can be shorter than count.
        int count = lib.rs500_get_tag_count(handle);
        List<TagData> tags = new ArrayList<>(count);
        // The 64-byte EPC and 48-byte TID buffers and the references are shared by every
        // iteration; lengths and PC are reset to 0 before each call.
        byte[] epc = new byte[64];
        byte[] tid = new byte[48];
        IntByReference epcLen = new IntByReference();
        IntByReference tidLen = new IntByReference();
        IntByReference pc = new IntByReference();

        for (int i = 0; i < count; i++) {
            epcLen.setValue(0);
            tidLen.setValue(0);
            pc.setValue(0);
            int result = lib.rs500_get_tag(handle, i, epc, epcLen, tid, tidLen, pc);
            if (result == 0) {
                tags.add(new TagData(epc, epcLen.getValue(), tid, tidLen.getValue(), pc.getValue()));
            }
        }
        return tags;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Leitor não conectado");
        }
    }

    /**
     * Zero means success; any other status becomes a ReaderException carrying the operation name
     * as context.
     */
    private void checkError(int result, String operation) {
        if (result != 0) {
            throw new ReaderException(result, operation);
        }
    }
}
