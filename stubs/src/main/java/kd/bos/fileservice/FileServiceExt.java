// Stand-in for the host platform (kd.bos): resolves a stored attachment url to a real file (seed "files").
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSONObject;
import kd.bos.host.Seed;

public class FileServiceExt {
    /** Writes the seed's content for the url to a temp file and returns its path; null for an unknown url. */
    public String getRealPath(String url) {
        JSONObject files = Seed.get().getJSONObject("files");
        if (files == null || !files.containsKey(url)) {
            return null;
        }
        try {
            File f = File.createTempFile("att", "-" + new File(url).getName());
            f.deleteOnExit();
            Files.write(f.toPath(), files.getString(url).getBytes(StandardCharsets.UTF_8));
            return f.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
