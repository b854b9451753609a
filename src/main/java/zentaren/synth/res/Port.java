/*
 * Immutable description of an operator port: a name, an in or out direction and a width.
 */
package zentaren.synth.res;

import java.util.Objects;

public class Port {
    public final Integer width;
    public final PortDir direction;
    public final String id;
    
    
    public enum PortDir {
        in,
        out;
    }
    
    
    public Port(String id, PortDir dir, Integer width) {
        this.id = id;
        this.direction = dir;
        this.width = width;
    }
    
    /**
     * Two ports are equal only when id, direction and width all match; width may be null on both
     * sides, and hashCode hashes the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port))
            return false;
        Port p = (Port) o;

        if (Objects.equals(p.width, width) &&
                p.direction == direction &&
                p.id.equals(id))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, direction, id);
    }
}
