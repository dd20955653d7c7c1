// Stand-in for FML's IConfigSpec: a spec the loader can check, correct and bind to a loaded file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

public interface IConfigSpec {
    boolean isCorrect(UnmodifiableCommentedConfig config);

    int correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);
}
