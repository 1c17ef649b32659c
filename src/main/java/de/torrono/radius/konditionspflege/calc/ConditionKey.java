/*
 * Map key for conditions by preis, hersteller and sortiment. Lombok equals and hashCode cover all
 * three fields, so a freshly built key finds a stored entry; "*" serves as the wildcard value.
 */
package de.torrono.radius.konditionspflege.calc;

import de.torrono.radius.konditionspflege.db.condition.ConditionEntity;

import lombok.Data;
import lombok.NonNull;

@Data
public final class ConditionKey {

	private final String preis;
	private final String hersteller;
	private final String sortiment;

	public ConditionKey(@NonNull final String preis, @NonNull final String hersteller, @NonNull final String sortiment) {
		this.preis = preis;
		this.hersteller = hersteller;
		this.sortiment = sortiment;
	}

	public static ConditionKey from(@NonNull final ConditionEntity entity) {
		return new ConditionKey(entity.getPreis(), entity.getHersteller(), entity.getSortiment());
	}
}
