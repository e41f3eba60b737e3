/*
 * Drives RS500Cli's menu end to end: each test writes a script of menu choices and answers, feeds
 * it to main through a swapped System.in, captures everything main prints through a swapped
 * System.out, and checks fragments of that text. The helper run puts both real streams back in a
 * finally block, so one test's redirection cannot leak into the next. All but one script pass the
 * sample field file as the argument so main connects at start, and every script closes with choice
 * 0 to leave the menu.
 */
package br.com.jalrizo.rfid.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs RS500Cli's menu as a user types it, against the reader stand-in and its sample field.
 */
class RS500CliTest {

    /**
     * Relative path, so it resolves against the directory the tests run from; the connect messages
     * echo it back.
     */
    private static final String FIELD = "stubs/rs500/field.txt";
    /**
     * EPCs in the dash-grouped form the CLI prints; TAG3 starts with 3008-33B2, the mask the
     * select test matches on.
     */
    private static final String TAG1 = "E200-3412-0000-0000-0000-0001";
    private static final String TAG3 = "3008-33B2-DDD9-0140-0000-0003";

    /** Runs the CLI with the given typed input and arguments and returns what it printed. */
    private static String run(String input, String... args) {
        // Saved before any swap so the finally block can restore them even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // The whole script is available up front and is consumed line by line as the CLI
            // prompts, so the order of answers must match the order of prompts.
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Autoflush keeps every println in the buffer, and the charset matches the decoding on
            // the return line.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            RS500Cli.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // Pattern.quote makes markers such as "[NOVA]" literal, and limit -1 keeps trailing empty
        // pieces so a match at the very end still counts: "a[N]b[N]" splits into a, b and an empty
        // piece, giving 3 - 1 = 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void startConnectsByArgumentAndShowsDeviceInfoAndTemperatures() {
        String out = run("3\n4\n0\n", FIELD);
        assertTrue(out.contains("Lib version: RS500 stand-in"), out);
        assertTrue(out.contains("Conectado a " + FIELD), out);
        assertTrue(out.contains("Produto:  RS500\nSerial:   5001234\nFirmware: 1.2.0.5\nHW Rev:   2\nAPI ver:  1"), out);
        assertTrue(out.contains("Interna:       36 C\nExterna:       27 C\nAmplificador:  44 C"), out);
        assertTrue(out.endsWith("Bye.\n"), out);
    }

    @Test
    void connectByMenuReportsBadPortAndRefusesSecondConnect() {
        // Connect to a bad port, connect to the field file, connect again (refused), disconnect
        // with 2, then ask for device info with 3 while disconnected.
        String out = run("1\nno-such-port.txt\n1\n" + FIELD + "\n1\n2\n3\n0\n");
        assertTrue(out.contains("ERRO: connect: Error 0x0003: port cannot be opened"), out);
        assertTrue(out.contains("Conectado a " + FIELD), out);
        assertTrue(out.contains("Ja conectado. Desconecte primeiro."), out);
        assertTrue(out.contains("Desconectado."), out);
        assertTrue(out.contains("ERRO: Nao conectado."), out);
    }

    @Test
    void settingsAreReadBackAndRefusedValuesPrintErro() {
        // Power 2300 then a blank answer; region 5 (refused), 7, then blank; session 2, then 4
        // (refused); search mode 3.
        String out = run("9\n2300\n9\n\n10\n5\n10\n7\n10\n\n11\n2\n11\n4\n12\n3\n0\n", FIELD);
        assertTrue(out.contains("Atual: 2300 cdBm"), out);
        assertTrue(out.contains("ERRO: setRegion: Error 0x0005: invalid parameter"), out);
        // The trailing newline makes "Atual: 7" match only the exact value, not something like 70.
        assertTrue(out.contains("Regiao definida: 7") && out.contains("Atual: 7\n"), out);
        assertTrue(out.contains("Sessao definida: 2"), out);
        assertTrue(out.contains("ERRO: setInventorySession: Error 0x0005"), out);
        assertTrue(out.contains("Search mode definido: 3"), out);
    }

    @Test
    void gpioStateSetIsReadBack() {
        // GPIO choices inferred from the checks: sub-choice 1 sets a pin's mode, 2 sets its state,
        // 3 reads it back; pin 9 is refused.
        String out = run("19\n1\n1\n2\n19\n2\n1\n2\n19\n3\n1\n19\n1\n9\n2\n0\n", FIELD);
        assertTrue(out.contains("GPIO 1 mode=2"), out);
        assertTrue(out.contains("GPIO 1 state=2 (Float)"), out);
        assertTrue(out.contains("ERRO: setGpioMode: Error 0x0005"), out);
    }

    @Test
    void singleInventoryListsEveryTagWithReadsAndPc() {
        String out = run("5\n300\n0\n", FIELD);
        assertTrue(out.contains("Tags unicas: 3"), out);
        // The text after "x" is the read count, so only the prefix is matched.
        assertTrue(out.contains("EPC: " + TAG1 + "  PC: 0x3000  x"), out);
        assertTrue(out.contains("EPC: " + TAG3 + "  PC: 0x3000  x"), out);
        assertFalse(out.contains("TID:"), out);
    }

    @Test
    void continuousInventoryPrintsEachTagWhenFirstSeen() {
        String out = run("6\n1\n0\n", FIELD);
        // Exactly three "[NOVA]" lines, one per unique tag, proves a tag is announced only on its
        // first read.
        assertEquals(3, count(out, "[NOVA] EPC: "), out);
        assertTrue(out.contains("Inventario continuo finalizado.\nTags unicas: 3"), out);
    }

    @Test
    void fastIdShowsTidsOnlyWhileOn() {
        String out = run("13\ns\n5\n200\n13\nn\n5\n200\n0\n", FIELD);
        // Output before the "OFF" confirmation covers the inventory run with Fast ID on; after it,
        // the run with it off.
        String[] parts = out.split("Fast ID: OFF");
        assertTrue(parts[0].contains("EPC: " + TAG1 + "  TID: E280-1100-2000-0001-0A1B-2C3D  PC: 0x3000"), out);
        assertFalse(parts[1].contains("TID:"), out);
    }

    @Test
    void tagFocusCountsEachTagOnce() {
        String out = run("14\ns\n5\n300\n0\n", FIELD);
        // With tag focus each tag answers once, so total reads equal the three unique tags.
        assertTrue(out.contains("Tags unicas: 3  |  Leituras totais: 3"), out);
    }

    @Test
    void autoStopTagCountEndsInventoryAfterThatManyReads() {
        // The newline after 2 keeps a total such as 20 from matching.
        String out = run("22\n2\n2\n5\n300\n0\n", FIELD);
        assertTrue(out.contains("Auto-stop tag count: 2"), out);
        assertTrue(out.contains("Leituras totais: 2\n"), out);
    }

    @Test
    void selectLimitsInventoryToMatchingTagUntilCleared() {
        // Select on bank 1 from bit 32, where the EPC begins after the CRC and PC words, with mask
        // 3008-33B2; inventory, clear with 18, inventory again, then a select whose mask xyz fails
        // to parse.
        String out = run("17\n4\n0\n1\n32\n3008-33B2\n5\n200\n18\n5\n200\n17\n4\n0\n1\n32\nxyz\n0\n", FIELD);
        String[] parts = out.split("Select limpo.");
        assertTrue(parts[0].contains("Select configurado (32 bits).\n"), out);
        assertTrue(parts[0].contains("Tags unicas: 1") && parts[0].contains("EPC: " + TAG3), out);
        assertTrue(parts[1].contains("Tags unicas: 3"), out);
        // The parse failure surfaces as an ERRO line carrying the NumberFormatException message,
        // and the menu keeps running.
        assertTrue(parts[1].contains("ERRO: For input string: \"xyz\""), out);
        assertTrue(out.endsWith("Bye.\n"), out);
    }

    @Test
    void writtenEpcIsListedWithItsPc() {
        String out = run("7\n3000-1234-5678-ABCD-EF01-2345\n5\n200\n0\n", FIELD);
        assertTrue(out.contains("EPC gravado."), out);
        // Six words of EPC give a PC of 0x3000: the top five bits hold the length in words, 6 <<
        // 11 = 0x3000.
        assertTrue(out.contains("EPC: 3000-1234-5678-ABCD-EF01-2345  PC: 0x3000"), out);
        // The write replaced TAG1, so its old EPC is gone.
        assertFalse(out.contains("EPC: " + TAG1), out);
    }

    @Test
    void writeEpcAndVerifyShowsTheNewEpc() {
        String out = run("8\n3000-1111-2222\n200\n0\n", FIELD);
        // Cut at the verification heading so the check only sees the listing after the write.
        String verify = out.substring(out.indexOf("Verificacao pos-gravacao:"));
        // Three words give a PC of 3 << 11 = 0x1800.
        assertTrue(verify.contains("EPC: 3000-1111-2222  PC: 0x1800"), out);
    }

    @Test
    void readTagMemoryShowsBankWordsForOneInventory() {
        String out = run("15\n2\n0\n4\n15\n3\n31\n2\n5\n200\n0\n", FIELD);
        String[] parts = out.split("Leitura de memoria configurada.");
        // Each choice 15 prints an inventory after its confirmation; parts[1] holds the four TID
        // words, while parts[2] holds the User read at word 31 and the later plain inventory,
        // neither showing a TID column.
        assertTrue(parts[1].contains("EPC: " + TAG1 + "  TID: E280-1100-2000-0001  PC:"), out);
        assertFalse(parts[2].contains("TID:"), out);
    }

    @Test
    void writeTagMemoryWritesUserWordsAndRefusesTid() {
        // Write two User words at 0 and read them back; a write to the TID bank is refused as
        // locked; two words from User word 31 run past the bank's end.
        String out = run("16\n3\n0\nAABB-CCDD\n15\n3\n0\n2\n16\n2\n0\n1111\n16\n3\n31\n1-2\n0\n", FIELD);
        assertTrue(out.contains("Dados gravados no banco 3"), out);
        // The read-back column is labelled TID whatever bank was read.
        assertTrue(out.contains("EPC: " + TAG1 + "  TID: AABB-CCDD"), out);
        assertTrue(out.contains("ERRO: writeTagMemory: Error 0x0008: memory locked"), out);
        assertTrue(out.contains("ERRO: writeTagMemory: Error 0x0007: memory overrun"), out);
    }

    @Test
    void lockWithHexAccessPasswordRefusesLaterWrites() {
        // Access password DEADBEEF into Reserved words 2-3, then lock the User bank (payload 0x802).
        String out = run("16\n0\n2\nDEAD-BEEF\n20\n0x802\nDEADBEEF\n16\n3\n0\n5678\n20\n802\n0\n0\n", FIELD);
        assertTrue(out.contains("Tag travada."), out);
        assertTrue(out.contains("ERRO: writeTagMemory: Error 0x0008: memory locked"), out);
        assertTrue(out.contains("ERRO: lockTag: Error 0x0009: wrong password"), out);
    }

    @Test
    void killWithHexPasswordRemovesTheTag() {
        // Answering "nao" cancels the kill; the kill password 1234-5678 is then written into
        // Reserved words 0-1, a kill with 1 is refused, and 12345678, read as hex, matches and
        // kills TAG1.
        String out = run("21\nnao\n16\n0\n0\n1234-5678\n21\nKILL\n1\n21\nKILL\n12345678\n5\n200\n0\n", FIELD);
        assertTrue(out.contains("Operacao cancelada."), out);
        assertTrue(out.contains("ERRO: killTag: Error 0x0009: wrong password"), out);
        assertTrue(out.contains("Tag desativada."), out);
        assertTrue(out.contains("Tags unicas: 2"), out);
        assertFalse(out.contains("EPC: " + TAG1), out);
    }
}
