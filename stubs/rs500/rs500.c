/*
 * Stand-in for the RS500 reader's native driver (libRS500) and the UHF RFID reader behind it.
 *
 * Neither the real driver nor a reader can be had here, so this file plays both: the build
 * compiles it into target/libRS500.so, which JNA loads in place of the driver. It exports only
 * the functions that RS500Reader and ReaderException call, in the C form of RS500Library.
 *
 * The "serial port" given to rs500_connect names a text file listing the tags in the reader's
 * field, one tag a line: the EPC in hex, then optionally whitespace and the TID in hex; dashes
 * between 16-bit words are allowed; blank lines and lines starting with '#' are skipped.
 * Each tag keeps its memory (Reserved, EPC, TID, User) while the device stays connected.
 */
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_DEVICES 32
#define MAX_TAGS 64          /* tags in one field file */
#define MAX_READS 2048       /* reads kept in a device's tag list */
#define NUM_KEYS 0x300       /* value keys 0x0000 to 0x02FF */
#define NUM_GPIO 4
#define RESERVED_WORDS 4     /* kill password, access password */
#define EPC_BANK_WORDS 33    /* CRC, PC and at most 31 EPC words */
#define TID_WORDS 24         /* RS500Reader's 48-byte TID buffer */
#define USER_WORDS 32
#define MAX_MASK_WORDS 16
#define ROUND_MS 50

#define KEY_FIRMWARE 0x03
#define KEY_PRODUCT_ID 0x0A
#define KEY_SERIAL 0x0B
#define KEY_REGION 0x20
#define KEY_SESSION 0x42
#define KEY_SEARCH_MODE 0x43
#define KEY_FAST_ID 0x45
#define KEY_TAG_FOCUS 0x46
#define KEY_AUTOSTOP_MS 0x89
#define KEY_AUTOSTOP_TAGS 0x8B
#define KEY_TEMPERATURE 0xB0

enum {
    OK, E_GENERAL, E_HANDLE, E_PORT, E_NOT_CONNECTED, E_PARAM,
    E_NO_TAG, E_OVERRUN, E_LOCKED, E_PASSWORD, E_FIRMWARE
};

/* Lock areas, in the order of the EPC Gen2 lock payload. */
enum { AREA_KILL_PWD, AREA_ACCESS_PWD, AREA_EPC, AREA_TID, AREA_USER };

typedef void (*tag_callback)(int device, const uint8_t *epc, int epcLen, const uint8_t *tid,
                             int tidLen, int pc, int timestamp, const uint8_t *antenna,
                             int antennaCount);
typedef void (*error_callback)(int device, int severity, int code, int line, int position,
                               int length);

typedef struct {
    uint16_t reserved[RESERVED_WORDS];
    uint16_t epc[EPC_BANK_WORDS];
    uint16_t tid[TID_WORDS];
    int tid_words;
    uint16_t user[USER_WORDS];
    int locks;               /* one bit an area, set when writes to it are locked */
    int killed;
    int seen;                /* already reported in the running inventory (Tag Focus) */
} tag_t;

typedef struct {
    uint8_t epc[64];
    int epc_len;
    uint8_t tid[48];
    int tid_len;
    int pc;
} tag_read_t;

typedef struct {
    int used, connected;
    int values[NUM_KEYS];
    int gpio_state[NUM_GPIO];
    tag_t tags[MAX_TAGS];
    int tag_count;
    tag_read_t reads[MAX_READS];
    int read_count;
    int running, inventory_reads;
    long start_ms, last_round_ms;
    int select_on, select_action, select_bank, select_pointer, select_length;
    uint16_t select_mask[MAX_MASK_WORDS];
    int read_pending, read_active, read_bank, read_addr, read_count_words;
    tag_callback on_tag;
    error_callback on_error;
} device_t;

static device_t devices[MAX_DEVICES];

static const char *messages[] = {
    "success", "general failure", "invalid handle", "port cannot be opened", "not connected",
    "invalid parameter", "no tag in the field", "memory overrun", "memory locked",
    "wrong password", "firmware image unreadable"
};

static device_t *device_of(int handle) {
    return handle >= 0 && handle < MAX_DEVICES && devices[handle].used ? &devices[handle] : NULL;
}

/* Returns the code, reporting it to the device's error callback first when one is set. */
static int fail(device_t *d, int code) {
    if (d->on_error) d->on_error((int) (d - devices), 1, code, 0, 0, 0);
    return code;
}

/* Declares d for the handle; returns at once when it isn't a device, or isn't connected. */
#define NEED_READER(handle) \
    device_t *d = device_of(handle); \
    if (!d) return E_HANDLE; \
    if (!d->connected) return fail(d, E_NOT_CONNECTED)

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

static void set_defaults(device_t *d) {
    memset(d->values, 0, sizeof d->values);
    d->values[KEY_FIRMWARE] = 0x01020005;    /* 1.2.0.5 */
    d->values[KEY_PRODUCT_ID] = 1;           /* PRODUCT_RS500 */
    d->values[KEY_SERIAL] = 5001234;
    d->values[0x19] = 2;                     /* hardware revision */
    d->values[KEY_REGION] = 13;              /* REGION_BRAZIL */
    d->values[0x31] = 3000;                  /* TX power, cdBm */
    d->values[KEY_TEMPERATURE] = 36;
    d->values[KEY_TEMPERATURE + 1] = 27;
    d->values[KEY_TEMPERATURE + 2] = 44;
}

static int valid_value(int key, int value) {
    static const int regions[] = {
        0, 3, 4, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 256
    };
    if (key == KEY_REGION) {
        for (size_t i = 0; i < sizeof regions / sizeof regions[0]; i++)
            if (regions[i] == value) return 1;
        return 0;
    }
    if (key == KEY_SESSION || key == KEY_SEARCH_MODE) return value >= 0 && value <= 3;
    return 1;
}

/* Gen2 CRC-16 over the PC and EPC words, kept in word 0 of the EPC bank. */
static void update_crc(tag_t *t) {
    unsigned crc = 0xFFFF;
    for (int i = 1; i <= 1 + (t->epc[1] >> 11); i++)
        for (int b = 15; b >= 0; b--) {
            unsigned bit = ((t->epc[i] >> b) ^ (crc >> 15)) & 1;
            crc = ((crc << 1) & 0xFFFF) ^ (bit ? 0x1021 : 0);
        }
    t->epc[0] = (uint16_t) (~crc & 0xFFFF);
}

/* Parses whole 16-bit hex words, dashes allowed between them; gives the count or -1. */
static int parse_words(const char *s, uint16_t *words, int max) {
    int n = 0, digits = 0;
    for (; *s; s++) {
        if (*s == '-' && digits > 0 && digits % 4 == 0) {
            digits = 0;
            continue;
        }
        if (!isxdigit((unsigned char) *s) || (digits % 4 == 0 && n == max)) return -1;
        int x = isdigit((unsigned char) *s) ? *s - '0' : tolower((unsigned char) *s) - 'a' + 10;
        words[n] = (uint16_t) (digits % 4 ? words[n] << 4 | x : x);
        if (++digits % 4 == 0) n++;
    }
    return digits > 0 && digits % 4 == 0 ? n : -1;
}

static uint16_t *bank_words(tag_t *t, int bank, int *len) {
    switch (bank) {
        case 0: *len = RESERVED_WORDS; return t->reserved;
        case 1: *len = EPC_BANK_WORDS; return t->epc;
        case 2: *len = t->tid_words; return t->tid;
        default: *len = USER_WORDS; return t->user;
    }
}

static int select_matches(device_t *d, tag_t *t) {
    int len;
    uint16_t *words = bank_words(t, d->select_bank, &len);
    if (d->select_pointer + d->select_length > len * 16) return 0;
    for (int i = 0; i < d->select_length; i++) {
        int bit = d->select_pointer + i;
        if (((words[bit / 16] >> (15 - bit % 16)) & 1)
                != ((d->select_mask[i / 16] >> (15 - i % 16)) & 1))
            return 0;
    }
    return 1;
}

/* A tag responds unless killed; with a select set, actions 0-3 let the matching tags respond
 * and 4-7 the others. */
static int responds(device_t *d, tag_t *t) {
    return !t->killed && (!d->select_on || select_matches(d, t) == (d->select_action < 4));
}

static tag_t *first_responding(device_t *d) {
    for (int i = 0; i < d->tag_count; i++)
        if (responds(d, &d->tags[i])) return &d->tags[i];
    return NULL;
}

static int words_to_bytes(const uint16_t *words, int n, uint8_t *out) {
    for (int i = 0; i < n; i++) {
        out[2 * i] = (uint8_t) (words[i] >> 8);
        out[2 * i + 1] = (uint8_t) words[i];
    }
    return 2 * n;
}

static void report(device_t *d, tag_t *t) {
    tag_read_t r;
    r.pc = t->epc[1];
    r.epc_len = words_to_bytes(t->epc + 2, t->epc[1] >> 11, r.epc);
    r.tid_len = 0;
    if (d->read_active) {
        int len;
        uint16_t *words = bank_words(t, d->read_bank, &len);
        if (d->read_addr + d->read_count_words <= len)
            r.tid_len = words_to_bytes(words + d->read_addr, d->read_count_words, r.tid);
    } else if (d->values[KEY_FAST_ID]) {
        r.tid_len = words_to_bytes(t->tid, t->tid_words, r.tid);
    }
    if (d->read_count < MAX_READS) d->reads[d->read_count++] = r;
    if (d->on_tag)
        d->on_tag((int) (d - devices), r.epc, r.epc_len, r.tid_len ? r.tid : NULL, r.tid_len,
                  r.pc, (int) (now_ms() - d->start_ms), NULL, 0);
}

static void inventory_round(device_t *d) {
    for (int i = 0; i < d->tag_count && d->running; i++) {
        tag_t *t = &d->tags[i];
        if (!responds(d, t) || (d->values[KEY_TAG_FOCUS] && t->seen)) continue;
        t->seen = 1;
        report(d, t);
        d->inventory_reads++;
        if (d->values[KEY_AUTOSTOP_TAGS] > 0 && d->inventory_reads >= d->values[KEY_AUTOSTOP_TAGS])
            d->running = 0;
    }
}

/* ======================= Library information and devices ======================= */

int rs500_get_api_version(void) {
    return 1;
}

const char *rs500_get_lib_version(void) {
    return "RS500 stand-in 1.0 (no reader: tags from a field file)";
}

const char *rs500_error_to_string(int code) {
    return code >= 0 && code <= E_FIRMWARE ? messages[code] : "unknown error";
}

int rs500_device_create(void) {
    for (int i = 0; i < MAX_DEVICES; i++)
        if (!devices[i].used) {
            memset(&devices[i], 0, sizeof devices[i]);
            devices[i].used = 1;
            set_defaults(&devices[i]);
            return i;
        }
    return -1;
}

int rs500_device_destroy(int handle) {
    device_t *d = device_of(handle);
    if (!d) return E_HANDLE;
    d->used = 0;
    return OK;
}

int rs500_connect(int handle, const char *port) {
    device_t *d = device_of(handle);
    if (!d) return E_HANDLE;
    FILE *f = port ? fopen(port, "r") : NULL;
    if (!f) return fail(d, E_PORT);
    char line[1024], epc[256], tid[256], extra[2];
    int n = 0, ok = 1;
    memset(d->tags, 0, sizeof d->tags);
    while (ok && fgets(line, sizeof line, f)) {
        int fields = sscanf(line, "%255s %255s %1s", epc, tid, extra);
        if (fields <= 0 || epc[0] == '#') continue;
        if (n == MAX_TAGS) {
            ok = 0;
            break;
        }
        tag_t *t = &d->tags[n++];
        int words = parse_words(epc, t->epc + 2, EPC_BANK_WORDS - 2);
        t->tid_words = fields == 2 ? parse_words(tid, t->tid, TID_WORDS) : 0;
        ok = fields < 3 && words > 0 && t->tid_words >= 0;
        t->epc[1] = (uint16_t) (ok ? words << 11 : 0);
        update_crc(t);
    }
    fclose(f);
    d->running = 0;
    d->connected = ok;
    d->tag_count = ok ? n : 0;
    return ok ? OK : fail(d, E_PARAM);
}

int rs500_disconnect(int handle) {
    NEED_READER(handle);
    d->connected = 0;
    d->running = 0;
    d->tag_count = 0;
    return OK;
}

int rs500_reset(int handle, int type) {
    NEED_READER(handle);
    if (type < 0 || type > 2) return fail(d, E_PARAM);
    d->running = 0;
    d->read_count = 0;
    if (type == 2) set_defaults(d);
    return OK;
}

int rs500_flash_firmware(int handle, const char *path) {
    NEED_READER(handle);
    FILE *f = path ? fopen(path, "rb") : NULL;
    int first = f ? fgetc(f) : EOF;
    if (f) fclose(f);
    return first == EOF ? fail(d, E_FIRMWARE) : OK;
}

/* ======================= Values ======================= */

int rs500_set_value(int handle, int key, int value) {
    NEED_READER(handle);
    if (key < 0 || key >= NUM_KEYS || !valid_value(key, value)) return fail(d, E_PARAM);
    d->values[key] = value;
    return OK;
}

int rs500_get_value(int handle, int key, int *value) {
    NEED_READER(handle);
    if (key < 0 || key >= NUM_KEYS) return fail(d, E_PARAM);
    *value = d->values[key];
    return OK;
}

int rs500_get_serial_number(int handle, int *serial) {
    return rs500_get_value(handle, KEY_SERIAL, serial);
}

int rs500_get_firmware_version(int handle, int *version) {
    return rs500_get_value(handle, KEY_FIRMWARE, version);
}

int rs500_get_product_id(int handle, int *productId) {
    return rs500_get_value(handle, KEY_PRODUCT_ID, productId);
}

int rs500_get_temperature(int handle, int sensor, int *temperature) {
    NEED_READER(handle);
    if (sensor < 0 || sensor > 2) return fail(d, E_PARAM);
    *temperature = d->values[KEY_TEMPERATURE + sensor];
    return OK;
}

/* ======================= GPIO ======================= */

int rs500_set_gpio_mode(int handle, int pin, int mode) {
    NEED_READER(handle);
    return pin < 0 || pin >= NUM_GPIO || mode < 0 || mode > 6 ? fail(d, E_PARAM) : OK;
}

int rs500_set_gpio_state(int handle, int pin, int state) {
    NEED_READER(handle);
    if (pin < 0 || pin >= NUM_GPIO || state < 0 || state > 2) return fail(d, E_PARAM);
    d->gpio_state[pin] = state;
    return OK;
}

int rs500_get_gpio_state(int handle, int pin, int *state) {
    NEED_READER(handle);
    if (pin < 0 || pin >= NUM_GPIO) return fail(d, E_PARAM);
    *state = d->gpio_state[pin];
    return OK;
}

/* ======================= Inventory ======================= */

int rs500_start(int handle, int action) {
    NEED_READER(handle);
    if (action != 1) return fail(d, E_PARAM);
    d->running = 1;
    d->inventory_reads = 0;
    d->start_ms = now_ms();
    d->last_round_ms = d->start_ms - ROUND_MS;
    for (int i = 0; i < d->tag_count; i++) d->tags[i].seen = 0;
    /* A memory read set up before this inventory is performed by it alone. */
    d->read_active = d->read_pending;
    d->read_pending = 0;
    return OK;
}

int rs500_stop(int handle, int action) {
    NEED_READER(handle);
    if (action != 1) return fail(d, E_PARAM);
    d->running = 0;
    return OK;
}

/* Waits as a read on the serial port would; while an inventory runs, holds a round about every
 * ROUND_MS milliseconds and applies the auto-stop settings. */
int rs500_receive(int handle) {
    NEED_READER(handle);
    struct timespec pause = {0, 5 * 1000000L};
    nanosleep(&pause, NULL);
    long now = now_ms();
    if (d->running && d->values[KEY_AUTOSTOP_MS] > 0 && now - d->start_ms >= d->values[KEY_AUTOSTOP_MS])
        d->running = 0;
    if (d->running && now - d->last_round_ms >= ROUND_MS) {
        d->last_round_ms = now;
        inventory_round(d);
    }
    return OK;
}

int rs500_get_tag_count(int handle) {
    device_t *d = device_of(handle);
    return d ? d->read_count : 0;
}

int rs500_get_tag(int handle, int index, uint8_t *epc, int *epcLen, uint8_t *tid, int *tidLen,
                  int *pc) {
    device_t *d = device_of(handle);
    if (!d) return E_HANDLE;
    if (index < 0 || index >= d->read_count) return fail(d, E_PARAM);
    tag_read_t *r = &d->reads[index];
    memcpy(epc, r->epc, r->epc_len);
    memcpy(tid, r->tid, r->tid_len);
    *epcLen = r->epc_len;
    *tidLen = r->tid_len;
    *pc = r->pc;
    return OK;
}

void rs500_clear_tags(int handle) {
    device_t *d = device_of(handle);
    if (d) d->read_count = 0;
}

int rs500_set_select(int handle, int target, int action, int bank, int pointer, int length,
                     const int *mask, int maskWords) {
    NEED_READER(handle);
    if (target < 0 || target > 4 || action < 0 || action > 7 || bank < 0 || bank > 3
            || pointer < 0 || length < 0 || maskWords < 0 || maskWords > MAX_MASK_WORDS
            || length > maskWords * 16)
        return fail(d, E_PARAM);
    for (int i = 0; i < maskWords; i++) {
        if (mask[i] & ~0xFFFF) return fail(d, E_PARAM);
        d->select_mask[i] = (uint16_t) mask[i];
    }
    d->select_on = 1;
    d->select_action = action;
    d->select_bank = bank;
    d->select_pointer = pointer;
    d->select_length = length;
    return OK;
}

int rs500_clear_select(int handle) {
    NEED_READER(handle);
    d->select_on = 0;
    return OK;
}

/* ======================= Tag operations ======================= */

/* Declares t, the first tag that responds; returns "no tag" when there is none. */
#define NEED_TAG() \
    tag_t *t = first_responding(d); \
    if (!t) return fail(d, E_NO_TAG)

int rs500_write_epc(int handle, const uint16_t *words, int n) {
    NEED_READER(handle);
    if (n < 1 || n > EPC_BANK_WORDS - 2) return fail(d, E_PARAM);
    NEED_TAG();
    if (t->locks & (1 << AREA_EPC)) return fail(d, E_LOCKED);
    memcpy(t->epc + 2, words, n * sizeof *words);
    t->epc[1] = (uint16_t) ((t->epc[1] & 0x07FF) | n << 11);
    update_crc(t);
    return OK;
}

int rs500_read_tag_memory(int handle, int bank, int addr, int count) {
    NEED_READER(handle);
    if (bank < 0 || bank > 3 || addr < 0 || count < 1 || count > TID_WORDS)
        return fail(d, E_PARAM);
    d->read_pending = 1;
    d->read_bank = bank;
    d->read_addr = addr;
    d->read_count_words = count;
    return OK;
}

static int area_locked(tag_t *t, int bank, int addr, int n) {
    switch (bank) {
        case 0:
            return (addr < 2 && (t->locks & (1 << AREA_KILL_PWD)))
                || (addr + n > 2 && (t->locks & (1 << AREA_ACCESS_PWD)));
        case 1: return t->locks & (1 << AREA_EPC);
        case 2: return 1;    /* the TID is read-only */
        default: return t->locks & (1 << AREA_USER);
    }
}

int rs500_write_tag_memory(int handle, int bank, int addr, const uint16_t *data, int n) {
    NEED_READER(handle);
    if (bank < 0 || bank > 3 || addr < 0 || n < 1) return fail(d, E_PARAM);
    NEED_TAG();
    int len;
    uint16_t *words = bank_words(t, bank, &len);
    if (bank != 2 && addr + n > len) return fail(d, E_OVERRUN);
    if (area_locked(t, bank, addr, n)) return fail(d, E_LOCKED);
    memcpy(words + addr, data, n * sizeof *data);
    if (bank == 1) update_crc(t);
    return OK;
}

int rs500_lock_tag(int handle, int payload, int accessPassword) {
    NEED_READER(handle);
    if (payload & ~0xFFFFF) return fail(d, E_PARAM);
    NEED_TAG();
    if ((uint32_t) accessPassword != ((uint32_t) t->reserved[2] << 16 | t->reserved[3]))
        return fail(d, E_PASSWORD);
    for (int area = AREA_KILL_PWD; area <= AREA_USER; area++)
        if (payload >> (19 - 2 * area) & 1) {
            if (payload >> (9 - 2 * area) & 1) t->locks |= 1 << area;
            else t->locks &= ~(1 << area);
        }
    return OK;
}

int rs500_kill_tag(int handle, int killPassword) {
    NEED_READER(handle);
    NEED_TAG();
    if (killPassword == 0
            || (uint32_t) killPassword != ((uint32_t) t->reserved[0] << 16 | t->reserved[1]))
        return fail(d, E_PASSWORD);
    t->killed = 1;
    return OK;
}

/* ======================= Callbacks ======================= */

int rs500_set_tag_callback(int handle, tag_callback callback) {
    device_t *d = device_of(handle);
    if (!d) return E_HANDLE;
    d->on_tag = callback;
    return OK;
}

int rs500_set_error_callback(int handle, error_callback callback) {
    device_t *d = device_of(handle);
    if (!d) return E_HANDLE;
    d->on_error = callback;
    return OK;
}
