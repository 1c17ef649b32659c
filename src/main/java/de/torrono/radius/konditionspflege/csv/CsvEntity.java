/*
 * Lombok-generated bean that one CSV row is bound to by Jackson. The index values fix the column
 * order of the typed schema CsvReader builds from this class.
 */
package de.torrono.radius.konditionspflege.csv;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Beans class for mapping CSV-Data to an entity
 */
@Data
public class CsvEntity {

    @JsonProperty(value = "MATNR", index = 0)
    private String matnr;           //Materialnummer
    @JsonProperty(value = "GTIN", index = 1)
    private String gtin;
    /**
     * The numeric columns are Double wrappers rather than primitives, so each field can hold null.
     */
    @JsonProperty(value = "KB", index = 2)
    private Double kb;
    @JsonProperty(value = "RABATT", index = 3)
    private Double rabatt;
    @JsonProperty(value = "PRVERW", index = 4)
    private Double prverw;
    @JsonProperty(value = "NETWR", index = 5)
    private Double netwr;
    @JsonProperty(value = "ZPRVERW", index = 6)
    private Double zprverw;
    /**
     * The CSV header name ZUS_KON differs from the field name, so the mapping relies on this
     * annotation.
     */
    @JsonProperty(value = "ZUS_KON", index = 7)
    private Double zuskon;
    @JsonProperty(value = "ZSKONTO", index = 8)
    private Double zskonto;
    @JsonProperty(value = "ZENTWBON", index = 9)
    private Double zentwbon;
    @JsonProperty(value = "ZNETNET", index = 10)
    private Double znetnet;
}
