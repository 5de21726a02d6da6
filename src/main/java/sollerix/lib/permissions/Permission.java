package sollerix.lib.permissions;

/**
 * One runtime permission the app asks for: its name, whether the app cannot run without it, the
 * text that explains it, and whether it is granted.
 */
public class Permission {
    private final String name;
    private final boolean required;
    private final int messageId;
    private boolean granted;

    public Permission(String name, boolean required, int messageId, boolean granted) {
        this.name = name;
        this.required = required;
        this.messageId = messageId;
        this.granted = granted;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public int getMessageId() {
        return messageId;
    }

    public boolean isGranted() {
        return granted;
    }

    void setGranted(boolean granted) {
        this.granted = granted;
    }
}
