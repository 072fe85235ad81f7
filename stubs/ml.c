/*
 * Replacement for the maker's machine-learning libraries libSelvyOCRforIdCardml.so and
 * libSelvyOCRCreditCardml.so, which can't be had. The Java loads each before its main library
 * and calls nothing in it, so the replacement is empty.
 */
