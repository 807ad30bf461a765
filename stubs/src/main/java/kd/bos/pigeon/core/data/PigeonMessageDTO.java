// Stand-in for the platform's PigeonMessageDTO: the dispatcher's notice of a message row.
package kd.bos.pigeon.core.data;

public class PigeonMessageDTO {
    private final long id;
    private final String messageTable;

    public PigeonMessageDTO(long id, String messageTable) {
        this.id = id;
        this.messageTable = messageTable;
    }

    public long getId() {
        return id;
    }

    public String getMessageTable() {
        return messageTable;
    }
}
