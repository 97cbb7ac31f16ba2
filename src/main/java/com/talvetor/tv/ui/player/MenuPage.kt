package com.talvetor.tv.ui.player

import kotlin.collections.emptyList

/**
 * Page courante du panneau contextuel du menu du lecteur. État de présentation
 * pur, aucune logique métier.
 *
 * [Root] est la liste principale ; [Quality] et [Advanced] sont des pages de
 * premier niveau ; [Options] est la page générique à choix unique.
 */
internal sealed interface MenuPage {
    /**
     * Data objects compare equal only to themselves and print their own name, so the current page
     * can be compared and logged directly.
     */
    data object Root : MenuPage
    data object Quality : MenuPage
    data object Advanced : MenuPage

    /**
     * Page de réglages génériques : liste à choix unique. [mono] choisit le
     * gabarit d'affichage des lignes ; [values] associe optionnellement une
     * valeur à chaque ligne. [onPick] reçoit l'index choisi.
     */
    data class Options(
        val title: String,
        val items: List<String>,
        val selected: Int,
        val mono: Boolean = false,
        val values: List<String> = emptyList(),
        val onPick: (Int) -> Unit,
    ) : MenuPage
}
