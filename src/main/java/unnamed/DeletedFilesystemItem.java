package unnamed;

/**
 * Representation of a filesystem item deleted on the remote filesytem.
 */
public class DeletedFilesystemItem {
       
    /** The index of the item in the deleted list. */
    private final long itemIndex;
    
    /** Indicates when the item was processed. */
    private final long processed; 
    
    /** The path of the item deleted in the filesystem. */
    private final String path;
    
    /** The identifier of the source machine. */
    private final String sourceMachineIdentifier;
        
    /**
     * All fields are final. There is no equals or hashCode override, so instances compare by
     * identity.
     */
    public DeletedFilesystemItem(long itemIndex, long processed, String path, String sourceMachineIdentifier) {
        this.itemIndex = itemIndex;
        this.processed = processed;
        this.path = path;
        this.sourceMachineIdentifier = sourceMachineIdentifier;
    }
    
    public long getItemIndex() {
        return itemIndex;
    }

    public long getProcessed() {
        return processed;
    }

    public String getPath() {
        return path;
    }

    public String getSourceMachineIdentifier() {
        return sourceMachineIdentifier;
    }
      
    @Override
    public String toString() {
        // This text is used in the warnings logged by DeleteLocalFileTask.
        return "DeletedFilesystemItem{" + "itemIndex=" + itemIndex + ", processed=" + processed + 
                ", path=" + path + ", sourceMachineIdentifier=" + sourceMachineIdentifier + '}';
    }       
}
