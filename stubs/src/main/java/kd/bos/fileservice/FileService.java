// Stand-in for the host platform (kd.bos): the attachment file service.
package kd.bos.fileservice;

public class FileService {
    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}
