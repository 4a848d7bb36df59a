/*
 * Lets a caller pass an implementation a long id through setId.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

public interface IScrollId
{
  void setId(long id);
}
