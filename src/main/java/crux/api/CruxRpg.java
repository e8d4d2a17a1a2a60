package crux.api;

import java.util.List;
import java.util.Map;

/** RPG-presentation records shared across the Crux push surfaces. */
public final class CruxRpg {

    /**
     * Holder for records only; never instantiated.
     */
    private CruxRpg() {}

    /**
     * A boss-attack telegraph: cast a shape at a position so the player can dodge.
     *
     * @param id      stable id
     * @param shape   circle / cone / line
     * @param radius  circle/cone radius (0 for lines)
     * @param yaw     heading for cones/lines
     * @param angle   cone angle (cones only)
     * @param length  line length (lines only)
     * @param width   line width (lines only)
     * @param color   fill color
     * @param millis  visible duration
     */
    public record Telegraph(String id, String shape, double x, double y, double z,
                            float radius, float yaw, float angle, float length,
                            float width, int color, long millis) {

        /** A circular AoE telegraph. */
        public static Telegraph circle(String id, double x, double y, double z,
                                       float radius, int color, long millis) {
            // Fields a shape doesn't use are passed as 0, so a circle zeroes yaw, angle, length
            // and width.
            return new Telegraph(id, "circle", x, y, z, radius, 0, 0, 0, 0, color, millis);
        }

        /** A cone telegraph facing {@code yaw}. */
        public static Telegraph cone(String id, double x, double y, double z, float radius,
                                     float yaw, float angle, int color, long millis) {
            // A cone keeps radius, yaw and angle, while length and width stay 0.
            return new Telegraph(id, "cone", x, y, z, radius, yaw, angle, 0, 0, color, millis);
        }

        /** A charge-line telegraph facing {@code yaw}. */
        public static Telegraph line(String id, double x, double y, double z, float yaw,
                                     float length, float width, int color, long millis) {
            // A line has radius and angle 0; its extent is length by width along yaw.
            return new Telegraph(id, "line", x, y, z, 0, yaw, 0, length, width, color, millis);
        }
    }

    /**
     * One slot on the skill-bar HUD.
     *
     * @param icon icon of the skill
     */
    public record Skill(String id, String icon, String key) {}

    /** One point of a scripted camera cutscene. */
    public record CameraPoint(double x, double y, double z, float yaw, float pitch,
                              long millis) {}

    /** One party member on the party HUD. */
    public record PartyMember(String name, float health, float mana) {}

    /** A HUD group layout entry. */
    public record HudLayout(String group, boolean enabled, float x, float y, float scale) {}

    /** A quest/objective-tracker HUD entry. */
    public record Quest(String title, List<String> objectives) {}

    /**
     * Item-tooltip presentation: {@code rarity} separators, {@code compare}
     * stat comparison and extra {@link #colors}. Pass to {@link CruxApi#tooltips}.
     */
    public record Tooltips(boolean rarity, boolean compare,
                           Map<String, Integer> colors) {

        /** Rarity on, comparison as given, no extra colors. */
        public static Tooltips of(boolean compare) {
            // rarity is always on here, and Map.of() is an immutable empty map, so there are no
            // extra colors.
            return new Tooltips(true, compare, Map.of());
        }
    }

    /** One chat tab. */
    public record ChatTab(String id, String label, String match, String send) {}
}
