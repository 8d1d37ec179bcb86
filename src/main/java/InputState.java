import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the keys startup's handlers write (1 left, 2 right, 4 up, 8 down, 16 fire) and the
 * player's points.
 */
public class InputState extends Component {
    public int keys;
    public int points;

    public InputState(int typeId) {
        this.typeId = typeId;
    }

    public int getFlags() {
        return 1;
    }

    public int getSaveSize() {
        return 4;
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(this.points);
    }

    public void load(DataInputStream in) throws IOException {
        this.points = in.readInt();
    }

    public boolean attach(GameSession session) {
        // A new game starts at 0 points; a loaded one gets its points back through load.
        this.points = 0;
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * HelicopterSession calls this when a shot-down helicopter's explosion ends: the kill scores
     * the first argument.
     */
    public void setFlag(int points, boolean value) {
        this.points += points;
    }

    public void update(GameSession session, InputState2 input) {
        input.flags = this.keys;
    }
}
