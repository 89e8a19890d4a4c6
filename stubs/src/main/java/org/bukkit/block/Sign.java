// Stand-in for the Paper API (not the real one): a sign's state with its four lines.
package org.bukkit.block;

public interface Sign extends BlockState {
    void setLine(int index, String line);
}
