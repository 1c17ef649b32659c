/*
 * Immutable result for one article and price type; its getters feed the named parameters of the
 * ARTIKEL updates.
 */
package de.torrono.radius.konditionspflege.calc;

import lombok.Data;

@Data
public final class ArticleTableUpdate {
	
	private final double preis;
	
	private final PriceType preisArt;
	private final String artikelnr;
	private final double rabattProzentAufKB;
	private final boolean changed;
}
