package com.melrarix.eprServer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Logging, the debug flag and the byte helpers. */
class eprUtilsTest {
    final List<String> logged = new ArrayList<>();
    final Handler recorder = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @AfterEach
    void restore() {
        Logger.getLogger(eprUtils.class.getName()).removeHandler(recorder);
        eprUtils.setDebugFlag(0);
    }

    @Test
    void logAndDebugReachTheLogger() {
        Logger.getLogger(eprUtils.class.getName()).addHandler(recorder);
        eprUtils.setDebugFlag(1);
        logged.clear();
        eprUtils.log("plain");
        eprUtils.debug(1, "at the flag");
        eprUtils.debug(2, "above the flag");
        assertEquals(List.of("INFO plain", "INFO at the flag"), logged);
    }

    @Test
    void debugFlagSetsRootLevel() {
        Logger root = Logger.getLogger("");
        eprUtils.setDebugFlag(1);
        assertEquals(Level.FINE, root.getLevel());
        eprUtils.setDebugFlag(2);
        assertEquals(Level.ALL, root.getLevel());
        eprUtils.setDebugFlag(0);
        assertEquals(Level.INFO, root.getLevel());
    }

    @Test
    void abortWritesTheLogFile() throws Exception {
        eprUtils.abort("fatal: test abort");
        assertTrue(Files.readString(Path.of(".epr.log")).contains("fatal: test abort"));
    }

    @Test
    void bytesRoundTripWithEscapes() {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, eprUtils.toByteArr(eprUtils.toString(all)));
        assertArrayEquals(new byte[] {'a', 'A', (byte) 0xff, 'b'}, eprUtils.toByteArr("a\\41\\ffb"));
        assertArrayEquals(new byte[] {'\\', 'q'}, eprUtils.toByteArr("\\q"));
        assertArrayEquals(new byte[] {'\\', '4', 'z', '\\', '4'}, eprUtils.toByteArr("\\4z\\4"));   // one hex digit is no escape
    }

    @Test
    void packMasksNegativeHalves() {
        assertEquals((short) 0x12AB, eprUtils.pack16((byte) 0x12, (byte) 0xAB));
        assertEquals(0x0001FFFF, eprUtils.pack32((short) 1, (short) 0xFFFF));
    }
}
