package uk.co.obvetia.ravlib.common.porting;

/**
 * Base of the platform's locale helper.
 */
public class RavLocaleBase
{
}
