/*
 * Declares an empty class with no fields or methods.
 */
package com.obreto.converter.kfive.entity

class Acfinish {
}
