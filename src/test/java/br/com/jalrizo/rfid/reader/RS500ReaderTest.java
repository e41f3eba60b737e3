/*
 * Calls RS500Reader through its public API against the sample field file, with a freshly connected
 * reader before each test and close after it. Setters return the reader so calls chain, and other
 * settings are stored and read back by numeric key. Failures are checked through the numeric code
 * on ReaderException; inventory either runs for a set time with performInventory or is pumped by
 * hand with startInventory, receive and stopInventory.
 */
package br.com.jalrizo.rfid.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrizo.rfid.model.InventoryResult;
import br.com.jalrizo.rfid.model.TagData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls RS500Reader as a library caller does, against the reader stand-in and its sample field.
 */
class RS500ReaderTest {

    private static final String FIELD = "stubs/rs500/field.txt";

    private RS500Reader reader;

    @BeforeEach
    void connect() {
        // connect returns the reader, so construction and connection happen in one step.
        reader = new RS500Reader().connect(FIELD);
    }

    @AfterEach
    void close() {
        reader.close();
    }

    private static int errorCode(Runnable call) {
        // Fails the test if no ReaderException is thrown. Codes below match the CLI messages: 5
        // invalid parameter, 7 memory overrun, 8 memory locked, 9 wrong password.
        return assertThrows(ReaderException.class, call::run).getErrorCode();
    }

    @Test
    void otherSettingsAreKeptByTheReader() {
        // 0x40, 0x32 and 0x100 are the keys the named setters store under; 0x8C is reached only
        // through setValue.
        reader.setTagPopulation(8).setAntennaSequence(3).setBaudRate(921600).setValue(0x8C, 5);
        assertEquals(8, reader.getValue(0x40));
        assertEquals(3, reader.getValue(0x32));
        assertEquals(921600, reader.getValue(0x100));
        assertEquals(5, reader.getValue(0x8C));
    }

    @Test
    void valueKeysOutsideTheTableAreRefused() {
        // Keys both above the table (0x300) and below it (-1) get code 5.
        assertEquals(5, errorCode(() -> reader.setValue(0x300, 1)));
        assertEquals(5, errorCode(() -> reader.getValue(-1)));
    }

    @Test
    void malformedFieldFileFailsConnectAndLeavesReaderDisconnected(@TempDir Path dir) throws Exception {
        // The file mixes a comment, a blank line and EPC-like lines, and connect refuses it with
        // code 5.
        Path field = Files.writeString(dir.resolve("field.txt"), "# ok\n\nE200-3412\nE200-341 E280\n");
        try (RS500Reader other = new RS500Reader()) {
            assertEquals(5, errorCode(() -> other.connect(field.toString())));
            // After the refused connect the reader counts as not connected, so a getter throws
            // IllegalStateException rather than a ReaderException.
            assertThrows(IllegalStateException.class, other::getTxPower);
        }
    }

    @Test
    void tagListenerGetsPcAndTidOfEachRead() {
        List<TagData> tags = new ArrayList<>();
        reader.setFastIdEnabled(true).setTagListener(tags::add).startInventory();
        // Thirty receive calls are enough for the field's rounds to produce reads.
        for (int i = 0; i < 30; i++) {
            reader.receive();
        }
        reader.stopInventory().setTagListener(null);
        assertFalse(tags.isEmpty());
        assertTrue(tags.stream().allMatch(tag -> tag.getPc() == 0x3000));
        // getEpcHex carries no dashes: this is TAG1 of the CLI tests.
        assertEquals("E20034120000000000000001", tags.get(0).getEpcHex());
        assertEquals("E2801100200000010A1B2C3D", tags.get(0).getTidHex());
    }

    @Test
    void autoStopDurationEndsInventoryEarly() {
        reader.setAutoStopDuration(100);
        int reads = reader.performInventory(1000).getTagCount();
        // Rounds come about every 50 ms, so at most three rounds of three tags fit in 100 ms.
        assertTrue(reads >= 3 && reads <= 9, "reads: " + reads);
    }

    @Test
    void selectActionFromFourOnLetsTheOtherTagsRespond() {
        reader.setSelect(4, 4, 1, 32, 32, new int[] {0x3008, 0x33B2});
        InventoryResult result = reader.performInventory(200);
        assertTrue(result.getTagCount() > 0);
        assertTrue(result.getTags().stream().allMatch(tag -> tag.getEpcHex().startsWith("E200")));
        // A select that no tag matches leaves no tag to operate on.
        reader.setSelect(4, 0, 2, 0, 16, new int[] {0x1234});
        assertEquals(6, errorCode(() -> reader.writeEpc(new short[] {1})));
    }

    @Test
    void lockAndPasswordRulesOfTagOperations() {
        // Two words from User word 31 run past the bank's end.
        assertEquals(7, errorCode(() -> reader.writeTagMemory(3, 31, new short[] {1, 2})));
        // EPC area: mask bit 15, action bit 5.
        reader.lockTag(0x08020, 0);
        // The EPC area lock covers both writeEpc and a plain write to bank 1 at word 2.
        assertEquals(8, errorCode(() -> reader.writeEpc(new short[] {1})));
        assertEquals(8, errorCode(() -> reader.writeTagMemory(1, 2, new short[] {1})));
        // Mask bit 15 with action bit 5 clear unlocks the area again, so the write now succeeds.
        reader.lockTag(0x08000, 0).writeEpc(new short[] {0x1234});
        // A kill password of zero never kills.
        assertEquals(9, errorCode(() -> reader.killTag(0)));
    }

    @Test
    void factoryResetRestoresDefaultValues() {
        // Reset mode 2 restores the default power of 3000; mode 7 is out of range.
        reader.setTxPower(2000).reset(2);
        assertEquals(3000, reader.getTxPower());
        assertEquals(5, errorCode(() -> reader.reset(7)));
    }

    @Test
    void flashFirmwareNeedsConnectionAndReadableImage(@TempDir Path dir) throws Exception {
        // Any readable file is accepted, even three bytes.
        Path image = Files.write(dir.resolve("fw.bin"), new byte[] {1, 2, 3});
        reader.flashFirmware(image.toString());
        ReaderException missing = assertThrows(ReaderException.class,
                () -> reader.flashFirmware(dir.resolve("none.bin").toString()));
        assertEquals("flashFirmware: Error 0x000A: firmware image unreadable", missing.getMessage());
        reader.disconnect();
        // Code 4 once disconnected, although the image is still readable.
        assertEquals(4, errorCode(() -> reader.flashFirmware(image.toString())));
    }

    @Test
    void errorListenerGetsCodesOfFailingCallsUntilCleared() {
        List<Integer> codes = new ArrayList<>();
        // Only the code is kept; severity, line, position and length are ignored.
        reader.setErrorListener((severity, code, line, position, length) -> codes.add(code));
        errorCode(() -> reader.setRegion(5));
        reader.setErrorListener(null);
        errorCode(() -> reader.setRegion(5));
        // Clearing the listener with null means the second failure is not recorded, leaving a
        // single 5.
        assertEquals(List.of(5), codes);
    }
}
