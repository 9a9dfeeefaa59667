/*
 * Stand-in for the payment processor behind the ticket purchase page's checkout. It answers
 * unpaid: no card is ever charged here. Only a test may install a processor that pays.
 */
package standin;

public final class Billing
{
	/** Charges a card with an amount such as "5.00"; true when it was paid. */
	public interface Processor
	{
		boolean charge(String cardNumber, String amount);
	}

	/** The processor the checkout asks; this one refuses every charge. */
	public static volatile Processor processor = (cardNumber, amount) -> false;

	private Billing()
	{
	}
}
