package crux.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Menu em grade: título, número de linhas (1 a 6) e itens por slot com nome,
 * lore e ação de clique.
 */
public final class Panel {
    /** Marcador invisível (U+2063). */
    public static final String MARK = "\u2063\u2063";

    public final String title;
    public final int rows;
    /**
     * Public and mutable. add() checks neither the slot range nor duplicate slots; entries are
     * kept in insertion order.
     */
    public final List<Item> items = new ArrayList<>();

    public Panel(String title, int rows) {
        this.title = title;
        // Clamped to 1–6, so 0 becomes 1 and 9 becomes 6.
        this.rows = Math.max(1, Math.min(6, rows));
    }

    public Panel add(int slot, String item, String name, List<String> lore, Consumer<Boolean> click) {
        items.add(new Item(slot, item, name, lore, click));
        return this;
    }

    public record Item(int slot, String item, String name, List<String> lore,
                       Consumer<Boolean> click) {
    }
}
