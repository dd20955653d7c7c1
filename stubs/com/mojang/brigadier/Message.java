// Stand-in for Brigadier's Message: the text of a command answer or error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
