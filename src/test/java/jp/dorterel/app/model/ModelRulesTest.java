/*
 * Tests how models are handled on disk. ModelImport.copy refuses bad names, short copies, data
 * without a GGUF header and a second import while one is running. ModelGeneration reads the flow
 * type from a model_config.json embedded in hand-built GGUF metadata. The ZONOS3-Mini bundle must
 * be complete, and ModelLibrary deletes only inside the import folder, taking the whole bundle
 * with it.
 */
package jp.dorterel.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import jp.dorterel.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the rules of model import, metadata, deletion and the ZONOS3-Mini bundle. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest extends AppTestSupport {

    /**
     * Returns "copied" on success, or the IOException message, so each refusal is checked by its
     * text.
     */
    private static String copyRefusal(File dir, String name, byte[] data, long size) {
        try {
            ModelImport.copy(dir, name, new ByteArrayInputStream(data), size);
            return "copied";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void importChecks() throws Exception {
        File dir = new File(app.getFilesDir(), "models");
        assertEquals("モデルのファイル名が不正です", copyRefusal(dir, "../x.gguf", GGUF, -1));
        assertEquals("モデルのファイル名が不正です", copyRefusal(dir, "x.bin", GGUF, -1));
        // A declared size one byte larger than the data actually read makes the copy incomplete.
        assertEquals("モデルのコピーが不完全です", copyRefusal(dir, "x.gguf", GGUF, GGUF.length + 1));
        assertEquals("GGUF ヘッダがありません", copyRefusal(dir, "x.gguf", new byte[64], -1));
        // Refused copies must leave no file behind under the target name.
        assertFalse(new File(dir, "x.gguf").exists());
        // The extension check ignores case, so ".GGUF" is accepted.
        assertEquals("copied", copyRefusal(dir, "x.GGUF", GGUF, GGUF.length));

        // "reading" signals that the first copy has started reading, and "release" holds that copy
        // inside read() until the second attempt has been refused.
        CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
        InputStream slow = new InputStream() {
            int n;
            @Override public int read() throws IOException {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return n < GGUF.length ? GGUF[n++] : -1;
            }
        };
        Thread first = new Thread(() -> {
            try {
                ModelImport.copy(dir, "slow.gguf", slow, -1);
            } catch (IOException ignored) {
            }
        });
        first.start();
        reading.await();
        // A second copy while the first is still in progress is refused, not queued.
        assertEquals("モデルを取り込み中です", copyRefusal(dir, "y.gguf", GGUF, -1));
        release.countDown();
        first.join();
        assertTrue(new File(dir, "slow.gguf").isFile());
    }

    /** A GGUF file whose metadata holds model_config.json, by contents or by offsets and data. */
    private File gguf(String config, boolean offsets, long names) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the GGUF header: magic, version 3, a tensor count of 0, then the key-value count,
        // which is 4 with offsets (name, names, offsets, data) and 3 without (name, names,
        // contents).
        b.put("GGUF".getBytes()).putInt(3).putLong(0).putLong(offsets ? 4 : 3);
        // Value type 8 is a GGUF string.
        str(b, "general.name").putInt(8);
        str(b, "test");
        // Type 9 is an array, here of strings; the stored count is the names argument, so a huge
        // value such as 1L << 40 acts as a damaged count.
        str(b, "audiocpp.embedded_files.names").putInt(9).putInt(8).putLong(names);
        str(b, "model_config.json");
        byte[] cfg = config.getBytes(StandardCharsets.UTF_8);
        if (offsets) {
            // The offsets are an array of two uint64 (type 10), start 0 and end cfg.length, which
            // bound the config inside the data blob.
            str(b, "audiocpp.embedded_files.offsets").putInt(9).putInt(10).putLong(2).putLong(0).putLong(cfg.length);
            // The data is a uint8 array (type 0) that holds the raw config bytes.
            str(b, "audiocpp.embedded_files.data").putInt(9).putInt(0).putLong(cfg.length).put(cfg);
        } else {
            str(b, "audiocpp.embedded_files.contents").putInt(9).putInt(8).putLong(1);
            str(b, config);
        }
        File f = File.createTempFile("model", ".gguf", app.getCacheDir());
        // Only the bytes written so far (up to position) go to the file, not the whole 64 KiB
        // buffer.
        Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
        return f;
    }

    /**
     * A GGUF string is a little-endian uint64 byte length followed by the UTF-8 bytes.
     */
    private static ByteBuffer str(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        return b.putLong(bytes.length).put(bytes);
    }

    @Test
    public void generationFromMetadata() throws Exception {
        String meanflow = "{\"flow_parameterization\":\"meanflow\"}";
        assertEquals("meanflow", ModelGeneration.forFile(gguf(meanflow, false, 1)).flow);
        assertEquals("meanflow", ModelGeneration.forFile(gguf(meanflow, true, 1)).flow);
        assertEquals("rf_velocity", ModelGeneration.forFile(gguf("{\"flow_parameterization\":\"rf\"}", false, 1)).flow);
        // An unreadable names count falls back to rf_velocity instead of throwing.
        assertEquals("a damaged count", "rf_velocity", ModelGeneration.forFile(gguf(meanflow, false, 1L << 40)).flow);
        // A missing file still gives a generation, with 8 default steps.
        assertEquals(8, ModelGeneration.forFile(new File("/nonexistent.gguf")).defaultSteps);
    }

    @Test
    public void deleteStaysInsideTheImportFolderAndTakesTheWholeBundle() throws Exception {
        File root = ModelLibrary.importDir(app);
        File bundle = new File(root, ZonosBundle.DIRECTORY);
        bundle.mkdirs();
        for (String name : ZonosBundle.FILES) Files.write(new File(bundle, name).toPath(), GGUF);
        File backbone = new File(bundle, ZonosBundle.BACKBONE);
        assertTrue(ZonosBundle.complete(backbone));
        // The bundle's model size is expected to be three times the header fixture's length.
        assertEquals(3L * GGUF.length, ZonosBundle.modelBytes(backbone));
        // An extra .gguf file of 24 zero bytes in the bundle folder makes the bundle incomplete,
        // so every member must carry the header.
        Files.write(new File(bundle, "zac-keep2.gguf").toPath(), new byte[24]);
        assertFalse("a member without GGUF header", ZonosBundle.complete(backbone));

        File sibling = new File(root.getParentFile(), "models-old/x.gguf");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), GGUF);
        // A file in a folder next to the import folder is refused and left in place; the import
        // folder itself cannot be deleted either.
        assertFalse(ModelLibrary.deleteImported(app, sibling));
        assertTrue(sibling.exists());
        assertFalse(ModelLibrary.deleteImported(app, root));

        // Deleting the backbone removes the whole bundle folder.
        assertTrue(ModelLibrary.deleteImported(app, backbone));
        assertFalse(bundle.exists());
        try {
            // Switching to the deleted backbone afterwards fails, naming the missing file.
            new jp.dorterel.app.server.ServerController(app).switchModel(backbone);
            fail();
        } catch (IOException e) {
            assertEquals("モデルがありません: backbone-ptq.gguf", e.getMessage());
        }
    }
}
