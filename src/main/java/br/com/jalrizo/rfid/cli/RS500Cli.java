/*
 * Interactive console front end for an RS500 RFID reader. main takes an optional serial port
 * argument; run prints the library version, connects if a port was given, then loops reading menu
 * numbers from standard input and dispatching to one handler per option until "0" is entered. All
 * handlers share the single reader field, and each one except connect calls requireReader first,
 * so a successful connect must come before them; disconnect closes the reader and nulls the field
 * again. Exceptions from a handler are printed and the loop goes on, and on exit any open reader
 * is closed. All input goes through prompt, promptInt and promptHex, which read whole lines from
 * one shared Scanner.
 */
package br.com.jalrizo.rfid.cli;

import br.com.jalrizo.rfid.model.DeviceInfo;
import br.com.jalrizo.rfid.model.InventoryResult;
import br.com.jalrizo.rfid.model.TagData;
import br.com.jalrizo.rfid.reader.RS500Reader;
import br.com.jalrizo.rfid.reader.ReaderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static br.com.jalrizo.rfid.jna.RS500Constants.*;

public class RS500Cli {
    /**
     * A single Scanner over System.in serves every prompt, so input buffered by it is never split
     * across several scanners.
     */
    private final Scanner scanner = new Scanner(System.in);
    /**
     * Null while disconnected: connect sets it, while disconnect and a failed connect reset it,
     * and requireReader checks it.
     */
    private RS500Reader reader;

    public static void main(String[] args) {
        RS500Cli cli = new RS500Cli();
        // The first argument is the port; with no argument the value is null, no automatic connect
        // happens, and the user connects through option 1.
        String port = args.length > 0 ? args[0] : null;
        cli.run(port);
    }

    private void run(String port) {
        println("=== RS500 RFID Reader CLI ===");

        // A separate instance, never connected, is used only to query the library version before
        // any port is opened.
        var probe = new RS500Reader();
        println("Lib version: " + probe.getLibVersion());

        if (port != null) {
            connect(port);
        }

        boolean running = true;
        while (running) {
            printMenu();
            String choice = prompt("Opcao").trim();
            // Both catches print the message and keep looping, so a bad number
            // (NumberFormatException) or a missing connection (IllegalStateException from
            // requireReader) aborts only the current option, not the program.
            try {
                switch (choice) {
                    case "1" -> connect(null);
                    case "2" -> disconnect();
                    case "3" -> deviceInfo();
                    case "4" -> temperatures();
                    case "5" -> singleInventory();
                    case "6" -> continuousInventory();
                    case "7" -> writeEpc();
                    case "8" -> writeEpcAndVerify();
                    case "9" -> setTxPower();
                    case "10" -> setRegion();
                    case "11" -> setSession();
                    case "12" -> setSearchMode();
                    case "13" -> toggleFastId();
                    case "14" -> toggleTagFocus();
                    case "15" -> readTagMemory();
                    case "16" -> writeTagMemory();
                    case "17" -> setSelect();
                    case "18" -> clearSelect();
                    case "19" -> gpioMenu();
                    case "20" -> lockTag();
                    case "21" -> killTag();
                    case "22" -> autoStopConfig();
                    // Only "0" ends the loop; because choice is trimmed, input such as " 0 " also
                    // works.
                    case "0" -> running = false;
                    default -> println("Opcao invalida.");
                }
            } catch (ReaderException e) {
                println("ERRO: " + e.getMessage());
            } catch (Exception e) {
                println("ERRO: " + e.getMessage());
            }
        }

        // Closes the reader only if one is still connected when the user quits.
        if (reader != null) reader.close();
        println("Bye.");
    }

    private void printMenu() {
        println("");
        println("--- Menu ---");
        println(" 1) Conectar             12) Search Mode");
        println(" 2) Desconectar          13) Fast ID on/off");
        println(" 3) Info dispositivo     14) Tag Focus on/off");
        println(" 4) Temperaturas         15) Ler memoria tag");
        println(" 5) Inventario simples   16) Gravar memoria tag");
        println(" 6) Inventario continuo  17) Set Select (filtro)");
        println(" 7) Gravar EPC           18) Limpar Select");
        println(" 8) Gravar EPC + verify  19) GPIO");
        println(" 9) TX Power             20) Lock tag");
        println("10) Regiao               21) Kill tag");
        println("11) Sessao               22) Auto-stop config");
        println(" 0) Sair");
    }

    private void connect(String port) {
        // Refuses a second connection, so an open reader is never replaced without being closed
        // first.
        if (reader != null) { println("Ja conectado. Desconecte primeiro."); return; }
        // A null port means the call came from the menu, so the user is asked for one.
        if (port == null) port = prompt("Porta serial (ex: /dev/ttyACM0)");
        reader = new RS500Reader();
        try {
            // The field is assigned before connect, which lets the catch below close and clear it
            // if connecting fails.
            reader.connect(port);
        } catch (ReaderException e) {
            // A failed connect releases its reader, so a later connect is not refused.
            reader.close();
            reader = null;
            throw e;
        }
        // Reached only when connect returned without throwing.
        println("Conectado a " + port);
    }

    private void disconnect() {
        // Throws when not connected, so close is never called on null.
        requireReader();
        reader.close();
        reader = null;
        println("Desconectado.");
    }

    private void deviceInfo() {
        requireReader();
        DeviceInfo info = reader.getDeviceInfo();
        println("Produto:  " + info.getProductName());
        println("Serial:   " + info.getSerialNumber());
        println("Firmware: " + info.getFirmwareVersionString());
        println("HW Rev:   " + info.getHardwareRevision());
        println("API ver:  " + reader.getApiVersion());
    }

    private void temperatures() {
        requireReader();
        println("Interna:       " + reader.getTemperature(TEMP_SENSOR_INTERNAL) + " C");
        println("Externa:       " + reader.getTemperature(TEMP_SENSOR_EXTERNAL) + " C");
        println("Amplificador:  " + reader.getTemperature(TEMP_SENSOR_PA) + " C");
    }

    private void singleInventory() {
        requireReader();
        // An empty answer uses 500 ms.
        int durationMs = promptInt("Duracao (ms)", 500);
        InventoryResult result = reader.performInventory(durationMs);
        printInventoryResult(result);
    }

    private void continuousInventory() {
        requireReader();
        int durationSec = promptInt("Duracao (segundos)", 5);

        // Usar listener para exibir tags em tempo real durante leitura continua
        Map<String, AtomicInteger> tagCounts = new LinkedHashMap<>();

        // For each tag handed to the listener, the first sighting of an EPC prints it, together
        // with its TID when one is present, and stores a count of 1; later sightings only
        // increment that count. The LinkedHashMap keeps insertion order, so the summary lists tags
        // in the order they were first seen.
        reader.setTagListener(tag -> {
            String epc = tag.getEpcFormatted("-");
            var prev = tagCounts.get(epc);
            if (prev == null) {
                String tid = tag.getTidHex().isEmpty() ? "" :
                        "  TID: " + tag.getTidFormatted("-");
                println("  [NOVA] EPC: " + epc + tid);
                tagCounts.put(epc, new AtomicInteger(1));
            } else {
                prev.incrementAndGet();
            }
        });

        // Decides whether stopInventory runs in finally. The catch also sets it, so a start that
        // throws ReaderException is still followed by a stop attempt; any other exception from
        // startInventory leaves it false.
        boolean started = false;
        try {
            reader.startInventory();
            started = true;

            println("Inventario continuo iniciado. Aguardando " + durationSec + "s...");
            // Multiplying by 1000L keeps the arithmetic in long; for example, 5 seconds gives a
            // deadline of now plus 5000 ms.
            long deadline = System.currentTimeMillis() + durationSec * 1000L;
            while (System.currentTimeMillis() < deadline) {
                try {
                    // A failed receive is ignored, so one bad poll does not end the timed loop.
                    reader.receive();
                } catch (ReaderException ignored) {
                }
                try {
                    // Polls with a 10 ms pause; an interrupt leaves the loop early but still
                    // passes through finally to stopInventory.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (ReaderException e) {
            println("Erro no inventario: " + e.getMessage());
            started = true; // tentar parar mesmo assim
        } finally {
            if (started) {
                try {
                    reader.stopInventory();
                } catch (Exception ignored) {
                }
            }
            // Detaching the listener in every outcome keeps later reader activity out of this
            // call's map and output.
            reader.setTagListener(null);
        }

        println("Inventario continuo finalizado.");
        println("Tags unicas: " + tagCounts.size()
                + "  |  Leituras totais: "
                + tagCounts.values().stream().mapToInt(AtomicInteger::get).sum());
        for (var entry : tagCounts.entrySet()) {
            println("  EPC: " + entry.getKey() + "  x" + entry.getValue().get());
        }
    }

    private void writeEpc() {
        requireReader();
        String epc = prompt("EPC hex (ex: 3000-1234-5678-ABCD-EF01-2345)");
        // Parsing of the dashed hex string is left to the reader here, unlike writeEpcAndVerify,
        // which parses it itself.
        reader.writeEpcFromString(epc);
        println("EPC gravado.");
    }

    private void writeEpcAndVerify() {
        requireReader();
        String epc = prompt("EPC hex (ex: 3000-1234-5678-ABCD-EF01-2345)");
        int verifyMs = promptInt("Tempo de verificacao (ms)", 500);

        // Converter hex string para short[]
        String[] parts = epc.split("-");
        short[] words = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            words[i] = (short) Integer.parseInt(parts[i], 16);
        }

        // The result comes from the inventory the reader runs for verifyMs after writing, and is
        // printed like an ordinary inventory.
        InventoryResult result = reader.writeEpcAndVerify(words, verifyMs);
        println("Verificacao pos-gravacao:");
        printInventoryResult(result);
    }

    private void setTxPower() {
        requireReader();
        int current = reader.getTxPower();
        println("Atual: " + current + " cdBm");
        // The default of -1 lets an empty answer keep the current power, since negative values
        // skip the setter; for example, 2300 cdBm is shown as 23.0 dBm.
        int power = promptInt("TX Power (cdBm, ex: 2300 = 23.0 dBm)", -1);
        if (power >= 0) {
            reader.setTxPower(power);
            println("TX Power definido: " + power + " cdBm (" + (power / 100.0) + " dBm)");
        }
    }

    private void setRegion() {
        requireReader();
        println("Atual: " + reader.getRegion());
        println("Regioes: 0=FCC, 7=ETSI, 13=Brasil, 16=Australia, 25=Japao");
        // Same pattern as TX power: an empty answer gives -1 and leaves the region unchanged.
        int region = promptInt("Region ID", -1);
        if (region >= 0) {
            reader.setRegion(region);
            println("Regiao definida: " + region);
        }
    }

    private void setSession() {
        requireReader();
        // Unlike power and region, an empty answer here is not skipped: it sets session 0.
        int session = promptInt("Sessao (0-3)", 0);
        reader.setInventorySession(session);
        println("Sessao definida: " + session);
    }

    private void setSearchMode() {
        requireReader();
        println("0=Auto, 1=Dual Target, 2=Single A->B, 3=Single B->A");
        // An empty answer sets SEARCH_MODE_AUTO instead of keeping the current mode.
        int mode = promptInt("Search Mode", SEARCH_MODE_AUTO);
        reader.setInventorySearchMode(mode);
        println("Search mode definido: " + mode);
    }

    private void toggleFastId() {
        requireReader();
        String val = prompt("Fast ID (s/n)").toLowerCase();
        // Any answer starting with s or y, after lowercasing, enables the feature; anything else,
        // including an empty line, disables it.
        boolean enabled = val.startsWith("s") || val.startsWith("y");
        reader.setFastIdEnabled(enabled);
        println("Fast ID: " + (enabled ? "ON" : "OFF"));
    }

    private void toggleTagFocus() {
        requireReader();
        String val = prompt("Tag Focus (s/n)").toLowerCase();
        boolean enabled = val.startsWith("s") || val.startsWith("y");
        reader.setTagFocusEnabled(enabled);
        println("Tag Focus: " + (enabled ? "ON" : "OFF"));
    }

    private void readTagMemory() {
        requireReader();
        println("Bancos: 0=Reserved, 1=EPC, 2=TID, 3=User");
        int bank = promptInt("Banco", MEM_BANK_TID);
        int offset = promptInt("Word offset", 0);
        int count = promptInt("Word count", 4);
        // The read is only configured here, and the data arrive with the fixed 500 ms inventory
        // that follows, so these two calls must stay in this order.
        reader.readTagMemory(bank, offset, count);
        println("Leitura de memoria configurada. Executando inventario para obter dados...");
        InventoryResult result = reader.performInventory(500);
        printInventoryResult(result);
    }

    private void writeTagMemory() {
        requireReader();
        println("Bancos: 0=Reserved, 1=EPC, 2=TID, 3=User");
        int bank = promptInt("Banco", MEM_BANK_USER);
        int offset = promptInt("Word offset", 0);
        String dataStr = prompt("Dados hex separados por - (ex: AABB-CCDD)");
        // Same conversion as in writeEpcAndVerify: each hex group is cut down to a 16-bit short.
        String[] parts = dataStr.split("-");
        short[] data = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (short) Integer.parseInt(parts[i], 16);
        }
        reader.writeTagMemory(bank, offset, data);
        println("Dados gravados no banco " + bank);
    }

    private void setSelect() {
        requireReader();
        println("Configurar filtro de select:");
        // The default target 4 is the one the prompt labels SL.
        int target = promptInt("Target (0-4, 0=S0, 4=SL)", 4);
        int action = promptInt("Action (0-7)", 0);
        println("Bancos: 0=Reserved, 1=EPC, 2=TID, 3=User");
        int memBank = promptInt("Banco", MEM_BANK_EPC);
        int bitPointer = promptInt("Bit pointer (ex: 32 para inicio do EPC)", 32);
        String maskStr = prompt("Mask hex separado por - (ex: 3000-1234)");

        String[] parts = maskStr.split("-");
        // Mask groups stay as full ints, so they are not truncated to 16 bits as the written data
        // are.
        int[] maskValues = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            maskValues[i] = Integer.parseInt(parts[i], 16);
        }
        // The mask length counts 16 bits per group whatever the number of digits typed; for
        // example, "3000-1234" gives 32 bits, and a single "3" still counts as 16.
        int maskBits = parts.length * 16;

        reader.setSelect(target, action, memBank, bitPointer, maskBits, maskValues);
        println("Select configurado (" + maskBits + " bits).");
    }

    private void clearSelect() {
        requireReader();
        reader.clearSelect();
        println("Select limpo.");
    }

    private void gpioMenu() {
        requireReader();
        println("GPIO:");
        println("  1) Set mode   2) Set state   3) Read state");
        String opt = prompt("Opcao").trim();
        // The index is asked before the option is checked, so it is prompted even when the option
        // is invalid.
        int gpio = promptInt("GPIO index", 0);

        switch (opt) {
            case "1" -> {
                println("0=Disabled, 1=Input, 2=Output, 3=OutPulse, 4=InAction, 5=OutAction");
                int mode = promptInt("Mode", GPIO_MODE_OUTPUT);
                reader.setGpioMode(gpio, mode);
                println("GPIO " + gpio + " mode=" + mode);
            }
            case "2" -> {
                println("0=LO, 1=HI, 2=Float");
                int state = promptInt("State", GPIO_STATE_HI);
                reader.setGpioState(gpio, state);
                println("GPIO " + gpio + " state=" + state);
            }
            case "3" -> {
                int val = reader.getGpioState(gpio);
                println("GPIO " + gpio + " state=" + val + " (" + gpioStateLabel(val) + ")");
            }
            default -> println("Opcao invalida.");
        }
    }

    private String gpioStateLabel(int state) {
        // Maps the GPIO_STATE constants to labels; any other value read back is shown as "?".
        return switch (state) {
            case GPIO_STATE_LO -> "LO";
            case GPIO_STATE_HI -> "HI";
            case GPIO_STATE_FLOAT -> "Float";
            default -> "?";
        };
    }

    private void lockTag() {
        requireReader();
        println("Lock payload (bitmask das areas a travar):");
        // Both values go through promptHex, so they are typed as hex, and an empty answer gives 0.
        int payload = promptHex("Lock payload (hex)", 0);
        int password = promptHex("Access password (hex)", 0);
        reader.lockTag(payload, password);
        println("Tag travada.");
    }

    private void killTag() {
        requireReader();
        println("ATENCAO: Operacao IRREVERSIVEL! A tag sera desativada permanentemente.");
        String confirm = prompt("Confirma? (KILL para confirmar)");
        // Only an exact, case-sensitive "KILL" with no trimming proceeds; anything else cancels
        // before the password is asked.
        if (!"KILL".equals(confirm)) {
            println("Operacao cancelada.");
            return;
        }
        int password = promptHex("Kill password (hex)", 0);
        reader.killTag(password);
        println("Tag desativada.");
    }

    private void autoStopConfig() {
        requireReader();
        println("Auto-stop configuration:");
        println("  1) Definir duracao   2) Definir contagem de tags");
        String opt = prompt("Opcao").trim();
        switch (opt) {
            case "1" -> {
                // Zero is passed through to the reader, and the prompt describes it as disabling
                // auto-stop.
                int durationMs = promptInt("Duracao auto-stop (ms, 0=desabilitado)", 0);
                reader.setAutoStopDuration(durationMs);
                println("Auto-stop duracao: " + durationMs + " ms");
            }
            case "2" -> {
                int count = promptInt("Tag count auto-stop (0=desabilitado)", 0);
                reader.setAutoStopTagCount(count);
                println("Auto-stop tag count: " + count);
            }
            default -> println("Opcao invalida.");
        }
    }

    // --- Utilitarios ---

    private void printInventoryResult(InventoryResult result) {
        // A failed result is reported as a hex error code, but whatever tags it holds are still
        // listed below.
        if (!result.isSuccess()) {
            println("Inventario com erro: 0x" + Integer.toHexString(result.getErrorCode()));
        }

        // Agrupar tags unicas por EPC
        Map<String, TagData> unique = new LinkedHashMap<>();
        // Counts reads per formatted EPC, alongside the map of first-seen tags.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (var tag : result.getTags()) {
            String epc = tag.getEpcFormatted("-");
            // putIfAbsent keeps the first TagData seen for each EPC, so the TID and PC printed
            // come from that first read.
            unique.putIfAbsent(epc, tag);
            counts.merge(epc, 1, Integer::sum);
        }

        println("Tags unicas: " + unique.size() +
                "  |  Leituras totais: " + result.getTagCount());
        for (var entry : unique.entrySet()) {
            var tag = entry.getValue();
            println("  EPC: " + entry.getKey() +
                    (tag.getTidHex().isEmpty() ? "" : "  TID: " + tag.getTidFormatted("-")) +
                    "  PC: 0x" + Integer.toHexString(tag.getPc()) +
                    "  x" + counts.get(entry.getKey()));
        }
    }

    private void requireReader() {
        // Every handler except connect starts with this check; run catches the exception and
        // prints the message.
        if (reader == null)
            throw new IllegalStateException("Nao conectado. Use opcao 1 para conectar.");
    }

    private String prompt(String label) {
        System.out.print(label + ": ");
        System.out.flush();
        // Reads a whole line, so an answer may contain spaces; callers trim or compare it as
        // needed.
        return scanner.nextLine();
    }

    private int promptInt(String label, int defaultValue) {
        // Accepts decimal or 0x-prefixed hex; for example, "0x10" returns 16, an empty line
        // returns the default, and anything else unparsable throws NumberFormatException.
        String input = prompt(label + " [" + defaultValue + "]").trim();
        if (input.isEmpty()) return defaultValue;
        if (input.startsWith("0x") || input.startsWith("0X")) {
            return Integer.parseInt(input.substring(2), 16);
        }
        return Integer.parseInt(input);
    }

    /** Reads a 32-bit hex value, with or without a 0x prefix; empty input returns the default. */
    private int promptHex(String label, int defaultValue) {
        String input = prompt(label + " [" + Integer.toHexString(defaultValue) + "]").trim();
        if (input.isEmpty()) return defaultValue;
        if (input.startsWith("0x") || input.startsWith("0X")) input = input.substring(2);
        // parseUnsignedInt accepts up to FFFFFFFF and returns values above 7FFFFFFF as negative
        // ints; for example, FFFFFFFF gives -1 while keeping all 32 bits.
        return Integer.parseUnsignedInt(input, 16);
    }

    private void println(String msg) {
        // Every message in this class goes through this method to standard output.
        System.out.println(msg);
    }
}
