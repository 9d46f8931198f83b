(: The books published after 2000, newest first, with their number of authors :)
for $b in doc("books.xml")/catalog/book
where $b/@year > 2000
order by $b/@year descending
return <book year="{ $b/@year }" authors="{ count($b/author) }">{ string($b/title) }</book>
