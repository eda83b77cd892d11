/*
 * Runnable that, when run, calls onTimeout on the DebounceTimer it was constructed with.
 */
package Tools;

class DebounceTask implements Runnable
{
    final DebounceTimer owner;

    DebounceTask(DebounceTimer owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.onTimeout();
    }
}
