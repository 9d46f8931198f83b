doc("books.xml")/catalog/book/title
