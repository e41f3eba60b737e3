/*
 * Holds the integer codes used with the RS500Library native calls: action codes for rs500_start
 * and rs500_stop, reset types, memory banks, configuration keys, regions, GPIO modes and states,
 * temperature sensors, search modes, product IDs and baud rates. Every field is a public static
 * final int, so all groups share one type and nothing checks that a value from the right group
 * reaches the right parameter. A region code placed in an action argument compiles without
 * complaint. DeviceInfo switches on the product IDs to name the reader.
 */
package br.com.jalrizo.rfid.jna;

/**
 * Constants and enums for RS500 RFID reader.
 * 
 * This class contains all the constant values used in the RS500Library.
 */
public final class RS500Constants {

    /**
     * The only constructor is private, so no instance can be made outside this class. The fields
     * are compile-time constants, which Java copies into every class that reads them, so changing
     * a value here needs those classes recompiled as well.
     */
    private RS500Constants() {
        // Prevent instantiation
    }

    // =========================================================================
    // Actions (rs500_start, rs500_stop)
    // =========================================================================
    public static final int ACTION_ALL = 0;
    /**
     * Action codes run 0 to 4 and then 6 and 7, with 5 unused.
     */
    public static final int ACTION_INVENTORY = 1;
    public static final int ACTION_TEST = 2;
    public static final int ACTION_GPIO = 3;
    public static final int ACTION_CLEAR_ERROR = 4;
    public static final int ACTION_STANDBY = 6;
    public static final int ACTION_SLEEP = 7;
    /**
     * ACTION_NONE is 0x0F, decimal 15, well apart from ACTION_ALL at 0, so the two can't be
     * confused by value; every action code fits in four bits.
     */
    public static final int ACTION_NONE = 0x0F;

    // =========================================================================
    // Reset Types
    // =========================================================================
    public static final int RESET_SOFT = 0;
    /**
     * Reset types 0, 1 and 2 are consecutive and go in the resetType argument of rs500_reset.
     */
    public static final int RESET_TO_BOOTLOADER = 1;
    public static final int RESET_FACTORY_RESTORE = 2;

    // =========================================================================
    // Tag Operations
    // =========================================================================
    public static final int TAG_OP_NONE = 0;
    /**
     * Tag operation codes run 0 through 7 with no gaps, with TAG_OP_NONE at 0, so a new code would
     * take 8 unless an existing one moves.
     */
    public static final int TAG_OP_READ = 1;
    public static final int TAG_OP_WRITE = 2;
    public static final int TAG_OP_LOCK = 3;
    public static final int TAG_OP_KILL = 4;
    public static final int TAG_OP_BLOCKPERMALOCK = 5;
    public static final int TAG_OP_WRITE_EPC = 6;
    public static final int TAG_OP_QT = 7;

    // =========================================================================
    // Memory Banks
    // =========================================================================
    public static final int MEM_BANK_RESERVED = 0;
    /**
     * Bank numbers 0 to 3 go in the memoryBank argument of rs500_read_tag_memory and
     * rs500_write_tag_memory.
     */
    public static final int MEM_BANK_EPC = 1;
    public static final int MEM_BANK_TID = 2;
    public static final int MEM_BANK_USER = 3;

    // =========================================================================
    // Configuration Keys - System
    // =========================================================================
    public static final int KEY_BOOTSTRAP_VERSION = 0x0001;
    /**
     * Configuration keys go in the key argument of rs500_set_value, rs500_get_value, rs500_set and
     * rs500_get. Every key in this class has a distinct value, so each key maps back to one name.
     * Sections are not in numeric order: tag operation keys at 0x0060 come before select keys at
     * 0x0050. A new key should therefore be checked against the whole list, not just its own
     * section.
     */
    public static final int KEY_APPLICATION_VERSION = 0x0003;
    public static final int KEY_PRODUCT_ID = 0x000A;
    public static final int KEY_SERIAL_NUMBER = 0x000B;
    public static final int KEY_HARDWARE_REVISION = 0x0019;

    // =========================================================================
    // Configuration Keys - Region
    // =========================================================================
    public static final int KEY_REGION_ID = 0x0020;
    /**
     * Region keys run 0x0020 to 0x002B with 0x0024, 0x0026 and 0x002A left out.
     */
    public static final int KEY_REGION_CHANNEL_TABLE = 0x0021;
    public static final int KEY_REGION_CHANNEL_TABLE_SIZE = 0x0022;
    public static final int KEY_REGION_ON_TIME_NOMINAL = 0x0023;
    public static final int KEY_REGION_OFF_TIME = 0x0025;
    public static final int KEY_REGION_START_FREQUENCY_KHZ = 0x0027;
    public static final int KEY_REGION_CHANNEL_SPACING_KHZ = 0x0028;
    public static final int KEY_REGION_RANDOM_HOP = 0x0029;
    public static final int KEY_REGION_RF_FILTER = 0x002B;

    // =========================================================================
    // Configuration Keys - Antenna
    // =========================================================================
    public static final int KEY_ANTENNA_TX_POWER = 0x0031;
    public static final int KEY_ANTENNA_SEQUENCE = 0x0032;

    // =========================================================================
    // Configuration Keys - Inventory (Read)
    // =========================================================================
    public static final int KEY_INVENTORY_TAG_POPULATION = 0x0040;
    /**
     * Inventory keys run 0x0040 to 0x0048 with 0x0044 skipped.
     */
    public static final int KEY_INVENTORY_SELECT_FLAG = 0x0041;
    public static final int KEY_INVENTORY_SESSION = 0x0042;
    public static final int KEY_INVENTORY_SEARCH_MODE = 0x0043;
    public static final int KEY_FAST_ID_ENABLE = 0x0045;
    public static final int KEY_TAG_FOCUS_ENABLE = 0x0046;
    public static final int KEY_TAG_OPERATION_ENABLE = 0x0047;
    public static final int KEY_TAG_OPERATION_RETRIES = 0x0048;

    // =========================================================================
    // Configuration Keys - Tag Operation (Write/Lock/Kill)
    // =========================================================================
    public static final int KEY_TAG_OPERATION = 0x0060;
    /**
     * These keys fill 0x0060 to 0x006A with no gaps, and the select keys below fill 0x0050 to
     * 0x0056.
     */
    public static final int KEY_ACCESS_PASSWORD = 0x0061;
    public static final int KEY_KILL_PASSWORD = 0x0062;
    public static final int KEY_READ_MEM_BANK = 0x0063;
    public static final int KEY_READ_WORD_POINTER = 0x0064;
    public static final int KEY_READ_WORD_COUNT = 0x0065;
    public static final int KEY_WRITE_MEM_BANK = 0x0066;
    public static final int KEY_WRITE_WORD_POINTER = 0x0067;
    public static final int KEY_WRITE_WORD_COUNT = 0x0068;
    public static final int KEY_WRITE_DATA = 0x0069;
    public static final int KEY_LOCK_PAYLOAD = 0x006A;

    // =========================================================================
    // Configuration Keys - Tag Select
    // =========================================================================
    public static final int KEY_SELECT_ENABLE = 0x0050;
    public static final int KEY_SELECT_TARGET = 0x0051;
    public static final int KEY_SELECT_ACTION = 0x0052;
    public static final int KEY_SELECT_MEM_BANK = 0x0053;
    public static final int KEY_SELECT_POINTER = 0x0054;
    public static final int KEY_SELECT_MASK_LENGTH = 0x0055;
    public static final int KEY_SELECT_MASK_VALUE = 0x0056;

    // =========================================================================
    // Configuration Keys - Write EPC Length Control
    // =========================================================================
    public static final int KEY_WRITE_EPC_LENGTH_CONTROL = 0x0070;

    // =========================================================================
    // Configuration Keys - Inventory Autostop & Reporting
    // =========================================================================
    public static final int KEY_AUTOSTOP_DURATION_MS = 0x0089;
    /**
     * Autostop and report keys are 0x0089, 0x008B, 0x008C and 0x00A1 to 0x00A3; 0x008A and 0x00A0
     * are not used here.
     */
    public static final int KEY_AUTOSTOP_TAG_COUNT = 0x008B;
    public static final int KEY_AUTOSTOP_ROUND_COUNT = 0x008C;
    public static final int KEY_REPORT_CONTROL_TAG = 0x00A1;
    public static final int KEY_REPORT_CONTROL_STATUS = 0x00A2;
    public static final int KEY_REPORT_CONTROL_TIMESTAMP = 0x00A3;

    // =========================================================================
    // Configuration Keys - Temperature
    // =========================================================================
    public static final int KEY_TEMPERATURE_INTERNAL = 0x00B0;
    /**
     * The keys 0x00B0 to 0x00B2 list the sensors in the same order as the TEMP_SENSOR values 0 to
     * 2, so each key equals 0x00B0 plus the sensor index. For example, TEMP_SENSOR_PA at 2 gives
     * 0x00B2.
     */
    public static final int KEY_TEMPERATURE_EXTERNAL = 0x00B1;
    public static final int KEY_TEMPERATURE_PA = 0x00B2;

    // =========================================================================
    // Configuration Keys - GPIO
    // =========================================================================
    public static final int KEY_GPIO_MODE = 0x00C0;
    public static final int KEY_GPIO_STATE = 0x00C1;
    public static final int KEY_GPIO_HI_ACTION = 0x00C2;
    public static final int KEY_GPIO_LO_ACTION = 0x00C3;
    public static final int KEY_GPIO_PULSE_DURATION = 0x00C4;
    public static final int KEY_GPIO_DEBOUNCE_MS = 0x00C5;

    // =========================================================================
    // Configuration Keys - RF Mode
    // =========================================================================
    public static final int KEY_RF_MODE = 0x00D0;

    // =========================================================================
    // Configuration Keys - Device System
    // =========================================================================
    public static final int KEY_DEVICE_BAUDRATE = 0x0100;
    /**
     * Device system keys start at 0x0100 (256) and the multiplexer keys at 0x0200 (512), above the
     * 0 to 255 range of one byte; the key parameters in RS500Library are full ints.
     */
    public static final int KEY_DEVICE_IDLE_POWER_MODE = 0x0101;
    public static final int KEY_ONBOOT_START_ACTION = 0x0102;

    // =========================================================================
    // Configuration Keys - External Antenna Multiplexer
    // =========================================================================
    public static final int KEY_EXTERNAL_ANTENNA_MUX_ENABLE = 0x0200;
    public static final int KEY_EXTERNAL_ANTENNA_MUX_NUM_ANTENNAS = 0x0201;

    // =========================================================================
    // Regions
    // =========================================================================
    public static final int REGION_FCC = 0;
    /**
     * Region codes are not consecutive: between 0 and 27 the values 1, 2, 5, 6, 11 and 22 are
     * unused. REGION_CUSTOM is 256, outside one byte's 0 to 255 range.
     */
    public static final int REGION_HONG_KONG = 3;
    public static final int REGION_TAIWAN = 4;
    public static final int REGION_ETSI = 7;
    public static final int REGION_KOREA = 8;
    public static final int REGION_MALAYSIA = 9;
    public static final int REGION_CHINA = 10;
    public static final int REGION_SOUTH_AFRICA = 12;
    public static final int REGION_BRAZIL = 13;
    public static final int REGION_THAILAND = 14;
    public static final int REGION_SINGAPORE = 15;
    public static final int REGION_AUSTRALIA = 16;
    public static final int REGION_INDIA = 17;
    public static final int REGION_URUGUAY = 18;
    public static final int REGION_VIETNAM = 19;
    public static final int REGION_ISRAEL = 20;
    public static final int REGION_PHILIPPINES = 21;
    public static final int REGION_INDONESIA = 23;
    public static final int REGION_NEW_ZEALAND = 24;
    public static final int REGION_JAPAN = 25;
    public static final int REGION_PERU = 26;
    public static final int REGION_RUSSIA = 27;
    public static final int REGION_CUSTOM = 256;

    // =========================================================================
    // GPIO Modes
    // =========================================================================
    public static final int GPIO_MODE_DISABLED = 0;
    /**
     * GPIO modes run 0 to 6 with no gaps and go in the mode argument of rs500_set_gpio_mode.
     */
    public static final int GPIO_MODE_INPUT = 1;
    public static final int GPIO_MODE_OUTPUT = 2;
    public static final int GPIO_MODE_OUTPUT_PULSE = 3;
    public static final int GPIO_MODE_INPUT_ACTION = 4;
    public static final int GPIO_MODE_OUTPUT_ACTION = 5;
    public static final int GPIO_MODE_OUTPUT_PULSE_ACTION = 6;

    // =========================================================================
    // GPIO States
    // =========================================================================
    public static final int GPIO_STATE_LO = 0;
    /**
     * States LO 0, HI 1 and FLOAT 2 go in the state argument of rs500_set_gpio_state.
     */
    public static final int GPIO_STATE_HI = 1;
    public static final int GPIO_STATE_FLOAT = 2;

    // =========================================================================
    // Temperature Sensors
    // =========================================================================
    public static final int TEMP_SENSOR_INTERNAL = 0;
    /**
     * Sensor indices 0 to 2 go in the sensor argument of rs500_get_temperature.
     */
    public static final int TEMP_SENSOR_EXTERNAL = 1;
    public static final int TEMP_SENSOR_PA = 2;

    // =========================================================================
    // Search Modes
    // =========================================================================
    public static final int SEARCH_MODE_AUTO = 0;
    /**
     * Search modes run 0 to 3 with no gaps.
     */
    public static final int SEARCH_MODE_DUAL_TARGET = 1;
    public static final int SEARCH_MODE_SINGLE_TARGET_A_B = 2;
    public static final int SEARCH_MODE_SINGLE_TARGET_B_A = 3;

    // =========================================================================
    // Product IDs
    // =========================================================================
    public static final int PRODUCT_RS500 = 1;
    /**
     * DeviceInfo.getProductName can use these IDs as switch case labels only because they are
     * constants. It names 1, 3 and 5, and any other ID, for example 2, prints as "Unknown (2)".
     */
    public static final int PRODUCT_RS2000 = 3;
    public static final int PRODUCT_RS1000 = 5;

    // =========================================================================
    // Serial Baud Rates
    // =========================================================================
    public static final int BAUD_RATE_9600 = 9600;
    /**
     * Each baud constant equals its rate in bits per second. From 115200 each next value doubles:
     * 115200 × 2 = 230400, × 2 = 460800, × 2 = 921600.
     */
    public static final int BAUD_RATE_115200 = 115200;
    public static final int BAUD_RATE_230400 = 230400;
    public static final int BAUD_RATE_460800 = 460800;
    public static final int BAUD_RATE_921600 = 921600;
}
