/*
 * Defines the fixed rows of the settings lazy list as parameterless LazyItemScope lambdas. A
 * heading and a hint describe PIN protection, a run of SectionTitle headers names each settings
 * group, and the list ends with a build label framed by two theme spacers. Each value is created
 * once with the object and reused on every composition.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.SectionTitle
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Uses the display style rather than SectionTitle, so this heading is styled apart from the
     * group headers below it.
     */
    internal val lambdaPinTitle: @Composable LazyItemScope.() -> Unit = {
        GlText(
            text = "PIN-защита категорий",
            style = Gl.type.display
        )
    }

    /**
     * The hint gives the shared PIN's starting value and says when category access lapses. Because
     * it is a literal string, it must be edited by hand if that behaviour changes.
     */
    internal val lambdaPinHint: @Composable LazyItemScope.() -> Unit = {
        GlText(
            text = "Общий PIN. Начальный: 6969. Доступ к категории — до ухода приложения в фон.",
            style = Gl.type.label
        )
    }

    /**
     * Each section lambda draws only a SectionTitle with its group name and holds no settings rows
     * of its own.
     */
    internal val lambdaPlaylistSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Плейлист")
    }

    internal val lambdaSearchSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Поиск")
    }

    internal val lambdaEpgSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Телепрограмма")
    }

    internal val lambdaPlaybackSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Воспроизведение")
    }

    internal val lambdaPreviewSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Предпросмотр")
    }

    internal val lambdaRecordingSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Запись")
    }

    internal val lambdaSortingSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Сортировка и статистика")
    }

    internal val lambdaBackupSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Резервная копия этой приставки")
    }

    internal val lambdaTorrentTvSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Torrent TV")
    }

    /**
     * The space6 gap above and the space5 gap below frame the build label at the end of the list.
     */
    internal val lambdaVersionTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(GlDims.space6))
    }

    /** Build version label at the bottom of the settings list. */
    internal val lambdaBuildVersion: @Composable LazyItemScope.() -> Unit = {
        GlText(
            text = "GreenLine TV · сборка 0.3.23 (bc96a5b)",
            color = Gl.colors.textLow,
            style = Gl.type.label
        )
    }

    internal val lambdaVersionBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(GlDims.space5))
    }
}
