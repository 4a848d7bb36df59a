/*
 * Lets a list apply a text filter given as a partial string.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

/*package*/ interface IFilter
{
    void setListFilter( String part );
}
