/*
 * Defines the script editor's keyboard shortcuts as Spring beans. Each method calls newKeyStroke
 * with a "script-editor." key and a name, then declares its key combinations with bind. Where a
 * Mac binding exists, it uses CMD where the binding with no OS argument uses CTRL. The methods
 * share no state and can run in any order.
 */
package jetbrains.charisma.workflow.shortcuts

import jetbrains.charisma.shortcuts.ALT
import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.charisma.shortcuts.newKeyStroke
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ScriptEditorShortcuts {

  @Bean("SaveScriptScriptEditorShortcut")
  fun saveScript(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.save") {
      name = "ScriptEditorSave"

      bind(UserOS.MACINTOSH) { CMD + "S" }
      bind { CTRL + "S" }
    }
  }

  @Bean("UndoScriptScriptEditorShortcut")
  fun undo(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.undo") {
      name = "ScriptEditorUndo"

      bind(UserOS.MACINTOSH) { CMD + "Z" }
      bind { CTRL + "Z" }
    }
  }

  @Bean("RedoScriptScriptEditorShortcut")
  fun redo(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.redo") {
      name = "ScriptEditorRedo"

      // Redo is undo's combination with SHIFT added, so SHIFT+CTRL+Z and CTRL+Z differ only by
      // that modifier.
      bind(UserOS.MACINTOSH) { SHIFT + CMD + "Z" }
      bind { SHIFT + CTRL + "Z" }
    }
  }

  @Bean("ReformatCodeScriptScriptEditorShortcut")
  fun reformatCode(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.reformatCode") {
      name = "ScriptEditorReformatCode"

      // No MACINTOSH binding is declared here, so CTRL+ALT+L is the only combination this method
      // gives, on every OS.
      bind { CTRL + ALT + "L" }
    }
  }

  @Bean("ShowTypeScriptEditorShortcut")
  fun showType(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.showType") {
      name = "ScriptEditorShowType"

      bind(UserOS.MACINTOSH) { CMD + "I" }
      bind { CTRL + "I" }
    }
  }

  @Bean("SuggestsScriptEditorShortcut")
  fun suggests(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.suggests") {
      name = "ScriptEditorSuggests"

      // The space key comes from the KeyList constant rather than a string literal like the letter
      // keys.
      bind { CTRL + KeyList.SPACE }
    }
  }

  @Bean("ShowDocsScriptEditorShortcut")
  fun showDocs(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.showDocs") {
      name = "ScriptEditorShowDocs"

      // This uses a function key with SHIFT and has no OS-specific binding.
      bind { SHIFT + "F1" }
    }
  }

  @Bean("PersistentSearchScriptEditorShortcut")
  fun persistentSearch(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.persistentSearch") {
      name = "ScriptEditorPersistentSearch"

      bind(UserOS.MACINTOSH) { CMD + "F" }
      bind { CTRL + "F" }
    }
  }

  @Bean("JumpToDefScriptEditorShortcut")
  fun jumpToDef(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.jumpToDef") {
      name = "ScriptEditorJumpToDef"

      // ALT+"." here pairs with ALT+"," in jumpBack, so the two navigation shortcuts sit on
      // adjacent keys.
      bind { ALT + "." }
    }
  }

  @Bean("JumpBackScriptEditorShortcut")
  fun jumpBack(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.jumpBack") {
      name = "ScriptEditorJumpBack"

      bind { ALT + "," }
    }
  }

  @Bean("RenameScriptEditorShortcut")
  fun rename(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.rename") {
      name = "ScriptEditorRename"

      bind { SHIFT + "F6" }
    }
  }

  @Bean("SelectNameScriptEditorShortcut")
  fun selectName(): LocalizedKeyStroke {
    return newKeyStroke("script-editor.selectName") {
      name = "ScriptEditorSelectName"

      // CMD+"." on Mac and CTRL+"." elsewhere use the same "." key as jumpToDef's ALT+".", but
      // with a different modifier.
      bind(UserOS.MACINTOSH) { CMD + "." }
      bind { CTRL + "." }
    }
  }

}
